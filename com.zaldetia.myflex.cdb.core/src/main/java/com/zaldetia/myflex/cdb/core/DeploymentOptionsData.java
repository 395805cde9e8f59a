/*
 * Describes deployment choices as boolean getter and setter pairs plus a server type, each keyed
 * by a string constant; @Default sets every flag to true.
 */
package com.zaldetia.myflex.cdb.core;

import com.zaldetia.myflex.common.ui.blocks.Default;

public interface DeploymentOptionsData {

    String AUTOMATIC_DEPLOYMENT = "automaticDeployment";
    String DEPLOY_JOTM = "deployJotm";
    String DEPLOY_JDBC = "deployJdbc";
    String DEPLOY_SERVER_SPECIFIC = "deployServerSpecific";
    String SERVER_TYPE = "serverType";

    @Default("true")
    boolean getAutomaticDeployment();
    void setAutomaticDeployment(boolean automaticDeployment);

    @Default("true")
    boolean getDeployJotm();
    void setDeployJotm(boolean deployJotm);
    
    @Default("true")
    boolean getDeployJdbc();
    void setDeployJdbc(boolean deployJdbc);

    @Default("true")
    boolean getDeployServerSpecific();
    void setDeployServerSpecific(boolean deployServerSpecific);

    /**
     * The default is the lowercase literal "tomcat", which matches ServerTypeEnum.TOMCAT's literal
     * rather than its constant name.
     */
    @Default("tomcat")
    ServerTypeEnum getServerType();
    void setServerType(ServerTypeEnum serverType);

}
