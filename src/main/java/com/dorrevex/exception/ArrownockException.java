package com.dorrevex.exception;

/** Client-side fault of the back-end client, with a negative error code. */
public class ArrownockException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public ArrownockException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
