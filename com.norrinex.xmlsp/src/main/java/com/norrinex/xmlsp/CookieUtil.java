/*
 * Reads request cookies into a map with URL-decoded names and values, and adds response cookies
 * with a max age and path; setDomainCookie URL-encodes key and value and uses path / so the cookie
 * covers the whole site.
 */
package com.norrinex.xmlsp;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CookieUtil {
	public static HashMap getCookieMap(HttpServletRequest request) {
		HashMap   cookieMap = new HashMap();
		Cookie[]	cookies;
		cookies =	request.getCookies();
		if(cookies != null){
			for(int i = 0; i < cookies.length; i++)
				try{
					cookieMap.put(URLDecoder.decode(cookies[i].getName()), URLDecoder.decode(cookies[i].getValue()));
				}catch(IllegalArgumentException e){
					// not URL encoded, e.g. set by another application: kept as it is
					cookieMap.put(cookies[i].getName(), cookies[i].getValue());
				}
		}
		return cookieMap;
	}
	public static void setDomainCookie(HttpServletResponse response,String key, Object value, int expiration) {
		setCookie(response, URLEncoder.encode(key), URLEncoder.encode(value.toString()), expiration, "/");
	}
	public static void setCookie(HttpServletResponse response,String key, String value, int expiration, String path) {
		Cookie c = new Cookie(key, value);
		// Per the servlet Cookie API, a negative max age keeps the cookie only for the browser
		// session and zero deletes it.
		c.setMaxAge(expiration);
		c.setPath(path);
		response.addCookie(c);
	}
}
