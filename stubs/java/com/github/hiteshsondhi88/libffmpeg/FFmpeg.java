// Stand-in for libffmpeg's FFmpeg (com.github.hiteshsondhi88.libffmpeg), written from this app's callers.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library ships an ffmpeg build for Android devices, which cannot run here. This stand-in runs
 * the system's ffmpeg program with the same arguments, one command at a time, on a background
 * thread; the handler hears about it on the main thread.
 */
public class FFmpeg {

    private static final String FFMPEG_PROGRAM = "/usr/bin/ffmpeg";
    private static FFmpeg instance;

    private volatile boolean running;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Succeeds when the system's ffmpeg program is there to run. */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        // This stub never throws FFmpegNotSupportedException; a missing or non-executable program
        // is reported only through onFailure, whereas the library throws it when the device's CPU
        // is not supported.
        final boolean available = new File(FFMPEG_PROGRAM).canExecute();
        onMainThread(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
                if (available) {
                    handler.onSuccess();
                } else {
                    handler.onFailure();
                }
                handler.onFinish();
            }
        });
    }

    public synchronized void execute(String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running, you are only allowed to run single command at a time");
        }
        running = true;
        final List<String> command = new ArrayList<>();
        command.add(FFMPEG_PROGRAM);
        command.addAll(Arrays.asList(cmd));
        onMainThread(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                boolean success;
                try {
                    // Stderr is merged into the stdout read below, so every line ffmpeg prints
                    // reaches onProgress and the final message, and stdin comes from /dev/null so
                    // the process never waits for input.
                    Process process = new ProcessBuilder(command)
                            .redirectErrorStream(true)
                            .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                            .start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        onMainThread(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    success = process.waitFor() == 0;
                } catch (IOException | InterruptedException e) {
                    output.append(e.toString());
                    success = false;
                }
                running = false;
                final boolean succeeded = success;
                final String message = output.toString();
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (succeeded) {
                            handler.onSuccess(message);
                        } else {
                            handler.onFailure(message);
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
