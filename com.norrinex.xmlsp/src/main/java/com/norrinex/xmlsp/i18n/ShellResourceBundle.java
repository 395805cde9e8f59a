/*
 * Supplies a ResourceBundle whose entries come from a properties file located through the
 * javac.sourcepath and relative.classpath settings in XmlspProperties. The constructor loads
 * everything once into lookup; handleGetObject and getKeys only read it. If loading fails, both
 * behave as an empty bundle.
 */
package com.norrinex.xmlsp.i18n;

import com.norrinex.xmlsp.XmlspProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class ShellResourceBundle extends ResourceBundle {

  static Logger logger = Logger.getLogger(ShellResourceBundle.class);
  private Map lookup = null;
  
  public ShellResourceBundle() {
    super();
    load();
  }
  
  private void load() {
    Properties prop = XmlspProperties.getInstance();

    // javac.sourcepath contains multiple paths, use a tiny trick to figure out the actual one
    String sourcePath = prop.getProperty("javac.sourcepath");
    String relativeClassPath = prop.getProperty("relative.classpath");
 
    // Tries each ';'-separated source path joined with relative.classpath and stops at the first
    // folder holding the runtime class's compiled file, such as
    // com/norrinex/xmlsp/i18n/ShellResourceBundle.class for this class.
    StringTokenizer st = new StringTokenizer(sourcePath,";");
    boolean found = false;
    String folder = "";
    String fileName = getClass().getName().replace('.','/');
    while (st.hasMoreTokens() && !found) {
      folder = st.nextToken() + "/" + relativeClassPath;
      String fullname = folder + "/"+ fileName + ".class";
      File file = new File(fullname);
      found = file.exists();
    }
    
    if (found) {
      FileInputStream is = null;
      try {
        is = new FileInputStream(folder + "/../../" + fileName +".properties"); //this filename *must match
        Properties p = new Properties();
        p.load(is);
        lookup = new HashMap(p);
      }
      catch (IOException ioe) {
        logger.error( "Could not load shell with local properties", ioe);
      }
      finally {
        if (is != null) {
          try {
            is.close();
          }
          catch (Exception e) {
            // ignore
          }
        }
      }
    }
    else {
      logger.error( "Could not locate " + fileName + " using CCL properties.");
    }
  }

  protected Object handleGetObject(String key) throws MissingResourceException {
    if (key == null) {
      throw new NullPointerException();
    }
    // With nothing loaded, every key returns null, which lets ResourceBundle.getObject try a
    // parent bundle and otherwise throw MissingResourceException.
    if (lookup == null) {
      return null;
    }

    return lookup.get(key);
  }
		
  public Enumeration getKeys() {
    // With nothing loaded, the bundle reports no keys.
    if (lookup == null) {
      return new ResourceBundleEnumeration(Collections.EMPTY_SET);
    }
    else {
      return new ResourceBundleEnumeration(lookup.keySet());
    }
  }
}
