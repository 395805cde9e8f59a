package com.zaldetia.myflex.misc;

public class StringUtils
{
	/**
	 * Example: ("abcd", 1, 2, "X") gives "aXd".
	 */
	private static String replace(String src, int index, int len, String newStr){
		return src.substring(0, index) + newStr + src.substring((index + len), src.length() );
	}
	
	public static String replace(String src, String replaced, String newStr){
		String resStr = src;
		int index = 0, lenStr = replaced.length();
		
		// An empty target would match at every position, so the source comes back unchanged.
		if (lenStr == 0)
			return resStr;
		
		// continue searching after the inserted text so a replacement containing the target cannot loop forever
		while( ( index = resStr.indexOf(replaced, index) ) >= 0 ){
			resStr = replace(resStr, index, lenStr, newStr);
			index += newStr.length();
		}
		
		return resStr; 
	}
}
