package com.talsanor.videocropmaster.errors;

/**
 * Checked exception holding just a message; callers must catch or declare it.
 */
public class VideoTrimException extends Exception {

    public VideoTrimException(String message) {
        super(message);
    }
}
