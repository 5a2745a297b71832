// Stand-in for the chat SDK (not served here): error of a blocking chat call against the project's
// stand-in server (stubs/java/standin).
package com.easemob.exceptions;

public class EaseMobException extends Exception {
    private final int errorCode;

    public EaseMobException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
