/*
 * Loads each properties file from the class path once and keeps it in a synchronized map keyed by
 * file name; get returns the key's value, or the default when the key is absent or the file cannot
 * be loaded (an empty string in the two-argument form).
 */
package com.norrinex.xmlsp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CachedProperties {
static Map _allProperties = Collections.synchronizedMap(new HashMap());
    static Logger logger = Logger.getLogger(CachedProperties.class);
    
    static ClassLoader currentClassLoader = CachedProperties.class.getClassLoader();

private static Properties getProperties(String	filename )throws IOException {
        Properties	    prop	        = (Properties)   _allProperties.get(filename);
        InputStream 	is = null;
        if(prop == null){
            try{
				is = currentClassLoader.getResourceAsStream(filename);
                prop = new Properties();
                prop.load(is);
                _allProperties.put(filename, prop);
                return prop;
            }finally{
                 if (is != null){
                		try{is.close();}catch(Exception e){}
               	  }
            }
          }
          return prop;
    }
	public static String get(String filename, String	key){return get(filename, key, "");}
    public static String get(String filename, String	key, String	defaultValue ){
      try{
          Properties    prop        =   getProperties(filename);
          return 	prop.getProperty(key, defaultValue);
      }catch(Exception e){
          logger.error("Failed reading \"" + key + "\" from " + filename, e);
        }
      return defaultValue;
    }
}
