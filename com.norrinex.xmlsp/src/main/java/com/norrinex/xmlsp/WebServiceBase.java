/*
 * Helpers for web service DAOs: brief cuts text to at most limit characters, with null giving an
 * empty string, and consolidatedResources is true only when resource.packaging equals
 * "consolidated".
 */
package com.norrinex.xmlsp;

import java.util.Properties;

public abstract class WebServiceBase extends QueryDaoBase
{

    protected String brief( String s, int limit )
    {
        return s == null ? 
                "" : 
                s.substring( 0, limit < s.length() ? limit : s.length() );
    }

    
    protected boolean consolidatedResources() {
        Properties prop = XmlspProperties.getInstance();
        return             
                new String("consolidated").equals(
                        prop.getProperty("resource.packaging"));
    }

}
