/*
 * Stand-in for the Facebook SDK (not the SDK): the error a Graph request answered with.
 */
package com.facebook;

public final class FacebookRequestError {
    private final int _httpStatus;
    private final int _errorCode;
    private final String _errorType;
    private final String _errorMessage;

    FacebookRequestError(int httpStatus, int errorCode, String errorType, String errorMessage) {
        _httpStatus = httpStatus;
        _errorCode = errorCode;
        _errorType = errorType;
        _errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + _httpStatus + ", errorCode: " + _errorCode + ", errorType: " + _errorType
                + ", errorMessage: " + _errorMessage + "}";
    }
}
