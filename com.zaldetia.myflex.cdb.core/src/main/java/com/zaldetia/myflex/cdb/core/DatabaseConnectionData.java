/*
 * Describes database connection settings as getter and setter pairs, with a string key naming each
 * property; @Default annotations attach default values to driver id, user, password and data
 * source, while driver and url carry none.
 */
package com.zaldetia.myflex.cdb.core;

import com.zaldetia.myflex.common.ui.blocks.Default;

public interface DatabaseConnectionData {

    String DRIVER_ID = "driverId";
    String DRIVER = "driver";
    String USER = "user";
    String PASSWORD = "password";
    String DATA_SOURCE = "dataSource";
    String URL = "url";
    
    String getDriver();
    void setDriver(String driver);

    @Default("mysql")
    String getDriverId();
    void setDriverId(String driverId);
    
    @Default("dba")
    String getUser();
    void setUser(String user);
    
    @Default("sql")
    String getPassword();
    void setPassword(String password);

    @Default("jdbc/<pool name>")
    String getDataSource();
    void setDataSource(String dataSource);
    
    String getUrl();
    void setUrl(String url);

}
