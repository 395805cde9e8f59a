package com.zaldetia.myflex.common.ui.control.xmlbased;

/**
 * Exception to signal problems of initializing the area
 */
public class InitAreaException extends Exception {

    /**
     * Kept fixed so instances serialized earlier still deserialize while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;
    
    public InitAreaException() {
        super();
    }

    /**
     * @param message - Message
     * @param cause - Cause
     */
    public InitAreaException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message - Message
     */
    public InitAreaException(String message) {
        super(message);
    }

    /**
     * @param cause - Cause
     */
    public InitAreaException(Throwable cause) {
        super(cause);
    }
}
