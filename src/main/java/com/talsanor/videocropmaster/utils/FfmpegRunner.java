/*
 * Starts ffmpeg as a separate operating-system process and relays its output and outcome to a
 * listener on the main thread. loadLibrary, when called, replaces the bare program name with the
 * absolute path of the first executable ffmpeg on the PATH and checks that it runs. execute then
 * launches one command at a time on a new thread, guarded by the running flag, and readOutput
 * splits the merged output into lines for progress callbacks. The one shared instance comes from
 * getInstance.
 */
package com.talsanor.videocropmaster.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talsanor.videocropmaster.errors.VideoCropException;
import com.talsanor.videocropmaster.errors.VideoTrimException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the ffmpeg program found on the PATH as a process, one command at a time, and reports to
 * a listener on the main thread.
 */
public class FfmpegRunner {

    private static FfmpegRunner instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Until loadLibrary finds a file, the bare name is left for ProcessBuilder to look up on the
     * PATH itself.
     */
    private String program = "ffmpeg";
    /**
     * True from the moment execute accepts a command until its process has ended; read and written
     * only while holding this object's monitor.
     */
    private boolean running;

    public static synchronized FfmpegRunner getInstance(Context context) {
        if (instance == null) {
            instance = new FfmpegRunner();
        }
        return instance;
    }

    /**
     * Finds ffmpeg on the PATH and runs "ffmpeg -version": onSuccess when that exits with 0, else
     * onFailure.
     */
    public void loadLibrary(LibraryLoadListener listener) throws VideoTrimException {
        File found = null;
        // String.valueOf turns a missing PATH into "null", so the loop then checks one directory
        // of that name instead of throwing.
        for (String dir : String.valueOf(System.getenv("PATH")).split(File.pathSeparator)) {
            File file = new File(dir, "ffmpeg");
            if (file.isFile() && file.canExecute()) {
                found = file;
                break;
            }
        }
        if (found == null) {
            throw new VideoTrimException("No ffmpeg program on the PATH");
        }
        program = found.getAbsolutePath();
        try {
            // Runs on the caller's thread and blocks until "-version" exits; the listener is also
            // called on that thread, not through mainHandler.
            Process process = new ProcessBuilder(program, "-version").redirectErrorStream(true).start();
            // The output is drained, with no listener, so a full pipe cannot keep the process from
            // exiting before waitFor.
            readOutput(process, null);
            if (process.waitFor() == 0) {
                listener.onSuccess();
                return;
            }
        } catch (IOException | InterruptedException e) {
            // told as a failure below
        }
        listener.onFailure();
    }

    /**
     * Runs ffmpeg with args on a background thread; refused while an earlier command still runs.
     */
    public synchronized void execute(String[] args, final FfmpegListener listener) throws VideoCropException {
        // The check and the set happen under the same lock, so of two racing calls only one starts
        // a process and the other throws.
        if (running) {
            throw new VideoCropException("An ffmpeg command is already running");
        }
        running = true;
        final List<String> command = new ArrayList<>();
        command.add(program);
        command.addAll(Arrays.asList(args));
        new Thread(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });
                String output;
                int exitCode;
                try {
                    // ffmpeg writes its log and progress to stderr, so merging stderr into stdout
                    // lets one reader see everything.
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    output = readOutput(process, listener);
                    exitCode = process.waitFor();
                } catch (IOException | InterruptedException e) {
                    output = e.toString();
                    exitCode = -1;
                }
                // Cleared before the result is posted, so by the time onSuccess, onFailure or
                // onFinish runs, execute accepts a new command.
                synchronized (FfmpegRunner.this) {
                    running = false;
                }
                final String message = output;
                final boolean success = exitCode == 0;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            listener.onSuccess(message);
                        } else {
                            listener.onFailure(message);
                        }
                        listener.onFinish();
                    }
                });
            }
        }).start();
    }

    /**
     * Reads what the process prints to its end and returns it, handing each line to the listener's
     * onProgress; ffmpeg ends its progress lines with '\r' rather than '\n'.
     */
    private String readOutput(Process process, final FfmpegListener listener) throws IOException {
        Reader reader = new InputStreamReader(process.getInputStream());
        StringBuilder output = new StringBuilder();
        int lineStart = 0;
        int c;
        while ((c = reader.read()) != -1) {
            if (c != '\r' && c != '\n') {
                output.append((char) c);
                continue;
            }
            // The text since the last break: for example "a\r\nb" yields the lines "a" and ""
            // (skipped as empty) and returns "a\n\nb". A last line with no break is returned but
            // never sent to onProgress.
            final String line = output.substring(lineStart);
            output.append('\n');
            lineStart = output.length();
            if (listener != null && !line.isEmpty()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(line);
                    }
                });
            }
        }
        return output.toString();
    }
}
