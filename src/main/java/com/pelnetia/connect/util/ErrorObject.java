/*
 * Wraps an error code string so callers can test it with is() and print it with toString.
 */
package com.pelnetia.connect.util;

public class ErrorObject {

    private String errorCode;

    public ErrorObject(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Compares with String.equals, so the match is exact and case-sensitive.
     */
    public boolean is(String errorCode){
        return this.errorCode.equals(errorCode);
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return String.format("ErrorObject: %s", errorCode);
    }
}
