package com.talsanor.videocropmaster.errors;

/**
 * Checked exception that carries only a message; callers must catch or declare it.
 */
public class VideoCropException extends Exception {

    public VideoCropException(String message) {
        super(message);
    }
}
