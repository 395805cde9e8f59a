/*
 * Defines the local status codes that MyFlexStatus adds to a capability's base status code to form
 * the final code of a status. The values run from 0 to 32, below the spacing of 100 between the
 * base codes in MyFlex. For example, CODE_ERROR_XML_BUILDER under CAPABILITY_FX2ANT gives 300 + 32
 * = 332.
 */
package com.zaldetia.myflex.core;

public final class CoreCodes {

    /**
     * A value of 100 or more would make the codes of neighbouring capabilities coincide: 100 + 100
     * from CAPABILITY_COMMON equals 200 + 0 from CAPABILITY_LICENSE.
     */
    public final static int CODE_DEFAULT = 0;
    public final static int CODE_ERROR_URL_CONVERSION_IO = 1;
    public final static int CODE_ERROR_URL_CONVERSION_ILLEGAL = 2;
    public final static int CODE_ERROR_URL_CONVERSION_REPAIR = 3;
    public final static int CODE_WARNING_REFRESH_IN_EXECUTOR_CANCELLED = 4;
    public final static int CODE_WARNING_SYSTEM_JOB_REFRESH_CANCELLED = 5;
    public final static int CODE_WARNING_SYSTEM_OPERATION_MARKERS_NOT_SET = 6;
    /**
     * MyFlexStatus uses this code for the child error it adds when a status is built with a null
     * plugin id or capability; under CAPABILITY_COMMON it yields code 107.
     */
    public final static int CODE_ERROR_STATUS_CONSTRUCTION_PARAMETER = 7;
    public final static int CODE_CANCEL_BECAUSE_LICENSE_FROM_EXECUTOR = 8;
    public final static int CODE_ERROR_DEFAULT_CODE_IN_EXECUTOR = 9;
    public final static int CODE_ERROR_UNEXPECTED_RUNTIME_IN_EXEC = 10;
    public final static int CODE_ERROR_UNEXPECTED_ERROR_IN_EXEC = 11;
    public final static int CODE_CANCEL_BECAUSE_EXCEPTION_IN_EXEC = 12;
    public final static int CODE_ERROR_INSTREAM_CLOSE = 13;
    public final static int CODE_ERROR_OUTSTREAM_CLOSE = 14;
    public final static int CODE_ERROR_RESOURCES_PROPS_LOAD_IO = 15;
    public final static int CODE_ERROR_RESOURCES_PROPS_LOAD_UNICODE = 16;
    public final static int CODE_ERROR_RESOURCES_INIT_NO_PROPERTY = 17;
    public final static int CODE_ERROR_RESOURCES_INIT_ENTRY_URL = 18;
    public final static int CODE_ERROR_RESOURCES_INIT_FIELD_ACCESS = 19;
    public final static int CODE_ERROR_RESOURCES_INIT_FIELD_ILLEGAL = 20;
    public final static int CODE_ERROR_RESOURCES_INIT_FIELD_STATIC_INIT = 21;
    public final static int CODE_OK_SUCCESS_IN_EXEC = 22;
    public final static int CODE_CANCEL_BECAUSE_WORKBENCH_CLOSING = 23;
    public final static int CODE_ERROR_NATURES_ADD = 24;
    public final static int CODE_ERROR_NATURES_REMOVE = 25;
    public final static int CODE_ERROR_NATURES_CHECK = 26;
    public final static int CODE_ERROR_XML_BUILDER_PARSER_CFG = 27;
    public final static int CODE_ERROR_JDBC_CONN_CLOSE = 28;
    public final static int CODE_ERROR_IO_COPY_FLEX_PROJ_FILES = 29;
    public final static int CODE_ERROR_CORE_COPY_FLEX_PROJ_FILES = 30;
    public final static int CODE_ERROR_FLEX_PROJECT_INSTALLATION = 31;
    public final static int CODE_ERROR_XML_BUILDER = 32;

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private CoreCodes() {
        super();
    }

}
