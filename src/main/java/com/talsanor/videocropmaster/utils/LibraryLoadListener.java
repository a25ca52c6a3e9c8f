package com.talsanor.videocropmaster.utils;

/**
 * Told by FfmpegRunner.loadLibrary whether the ffmpeg program runs; both do nothing unless
 * overridden.
 */
public class LibraryLoadListener {

    public void onSuccess() {
    }

    public void onFailure() {
    }
}
