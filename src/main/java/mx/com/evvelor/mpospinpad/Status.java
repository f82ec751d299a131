/*
 * Holds a code and a message for a call's outcome; a new Status starts at code 0 with a null
 * message until one is set.
 */
package mx.com.evvelor.mpospinpad;

/**
 * Result of a library call: statusCode 0 is success.
 */
public class Status {

    private int statusCode = 0;
    private String statusMessage;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
