package com.evririo.android.library.exceptions;

/**
 * An error with the code and description the server API uses (see network.ErrorCodes).
 */
public class ApplicationException extends Exception {

    private final String errorCode;
    private final String errorDesc;

    public ApplicationException(String errorCode, String errorDesc) {
        super(errorCode + ": " + errorDesc);
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDesc() {
        return errorDesc;
    }
}
