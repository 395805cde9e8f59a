/*
 * Describes the remoting form: whether remoting is used, which technology, and a WAR path. The
 * string constants name those properties.
 */
package com.zaldetia.myflex.common.web.forms;

import com.zaldetia.myflex.common.ui.blocks.Default;

import java.io.File;

public interface RemotingTechnologyData {
    String USE_REMOTING = "useRemoting";
    String REMOTING_TECHNOLOGY = "remotingTechnology";
    String PATH_TO_WAR = "pathToWar";
    
    @Default("true")
    boolean getUseRemoting();
    void setUseRemoting(boolean useRemoting);

    /**
     * The default is written as the constant name, which here equals BLAZE_DS's literal.
     */
    @Default("BLAZE_DS")
    RemotingTechnologyEnum getRemotingTechnology();
    void setRemotingTechnology(RemotingTechnologyEnum technology);

    @Default("")
    File getPathToWar();
    void setPathToWar(File war);
}
