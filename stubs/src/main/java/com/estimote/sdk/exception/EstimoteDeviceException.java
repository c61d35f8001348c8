// Stand-in for Estimote: a failed operation on a beacon.
package com.estimote.sdk.exception;

public class EstimoteDeviceException extends Exception {

    public final int errorCode;

    public EstimoteDeviceException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
