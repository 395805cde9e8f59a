/*
 * Read-only view of one database driver definition (id, name, jars, driver, default URL), with a
 * key constant per property.
 */
package com.zaldetia.myflex.cdb.core;

public interface DatabaseDriverData {

    String ID = "id";
    String NAME = "name";
    String JARS = "jars";
    String DRIVER = "driver";
    String DEFAULT_URL = "defaultUrl";

    String getId();
    String getName();
    String getJars();
    String getDriver();
    String getDefaultUrl();
    
}
