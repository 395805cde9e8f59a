/*
 * Exposes a single read-only option, installDatabase, defaulted to true, with its key.
 */
package com.zaldetia.myflex.cdb.core;

import com.zaldetia.myflex.common.ui.blocks.Default;

public interface ExampleGenerationOptionsData {

    String INSTALL_DATABASE = "installDatabase";

    @Default("true")
    boolean getInstallDatabase();

}
