/*
 * Describes the Flex application settings form as getter/setter pairs. Each string constant holds
 * the property name of one pair, and each getter carries a @Default value such as "bin-debug" or
 * "main.mxml".
 */
package com.zaldetia.myflex.common.web.forms;

import com.zaldetia.myflex.common.ui.blocks.Default;

public interface FlexApplicationSettingsData {
    /**
     * Each key equals the bean property name of the accessors below, e.g. "outputFolder" for
     * getOutputFolder.
     */
    String OUTPUT_FOLDER = "outputFolder";
    String MAIN_SOURCE_FOLDER = "mainSourceFolder";
    String MAIN_LIBS_FOLDER = "mainLibsFolder";
    String MAIN_APPLICATION_FILE = "mainApplicationFile";

    @Default("bin-debug")
    String getOutputFolder();
    void setOutputFolder(String outputFolder);

    @Default("flex_src")
    String getMainSourceFolder();
    void setMainSourceFolder(String mainSourceFolder);

    @Default("flex_libs")
    String getMainLibsFolder();
    void setMainLibsFolder(String mainLibsFolder);

    @Default("main.mxml")
    String getMainApplicationFile();
    void setMainApplicationFile(String mainApplicationFile);
}
