package com.talsanor.videocropmaster.utils;

/**
 * Told, on the main thread, how one ffmpeg command goes: onStart, onProgress for each line it
 * prints, onSuccess or onFailure with all it printed, then onFinish.
 */
public interface FfmpegListener {

    void onStart();

    void onProgress(String message);

    void onFailure(String message);

    void onSuccess(String message);

    void onFinish();
}
