/*
 * Holds file locations for the install delegate. The static block gives this class and the
 * bundle's "resources.properties" to a shared initializer when the class is first used.
 */
package com.zaldetia.myflex.common.web.internal;

import com.zaldetia.myflex.common.web.WebCommonsPlugin;

import java.io.File;

public final class Resources {
    public static File flexProjectTemplateFolder;    
    public static File openAMFWar;
    
    private Resources() {
    }

    static {
        com.zaldetia.myflex.util.Resources.initializeResources(
                WebCommonsPlugin.getDefault().getBundle(), "resources.properties",
                Resources.class);
    }
}
