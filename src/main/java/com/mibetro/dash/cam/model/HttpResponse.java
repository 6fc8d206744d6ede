/*
 * Holds the error fields shared by every answer.
 */
package com.mibetro.dash.cam.model;

/**
 * Envelope of every cloud API answer. The payload, resultBodyObject, is read by each request
 * itself.
 */
public class HttpResponse {
    /**
     * The primitive fields read false and 0 when never set, so an answer without them counts as no
     * error.
     */
    private boolean error;
    private int errorCode;
    private String errorMessage;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
