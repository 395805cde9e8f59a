/*
 * Holds the project nature and builder identifiers as string constants in a class that cannot be
 * instantiated.
 */
package com.zaldetia.myflex.cdb.core;

public final class CdbConstants {

    private CdbConstants() {
    }
    public static final String NATURE_ID = "com.zaldetia.myflex.cdb.core.nature";
    public static final String BUILDER_ID = "com.zaldetia.myflex.cdb.core.builder";

}
