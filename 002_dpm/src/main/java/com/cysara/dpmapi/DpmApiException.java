package com.cysara.dpmapi;

/** Thrown when the DPM service refuses a call or cannot be reached. */
public class DpmApiException extends Exception {
    public DpmApiException(String message) {
        super(message);
    }
}
