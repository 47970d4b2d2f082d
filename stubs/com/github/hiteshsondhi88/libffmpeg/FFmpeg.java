package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for FFmpegAndroid's FFmpeg runner: instead of its bundled Android binaries it runs the
 * system's ffmpeg (Debian's /usr/bin/ffmpeg) with exactly the given arguments on a background
 * thread, and reports to the handlers on the main thread.
 */
public class FFmpeg {

    private static FFmpeg instance;

    private boolean running;

    private FFmpeg() {
    }

    /**
     * The one instance.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Checks that ffmpeg runs ("ffmpeg -version") and reports onSuccess if it does, onFailure if
     * not. The exception is declared for callers; the check reports through the handler instead.
     */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean runs;
                try {
                    Process process = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    while (reader.readLine() != null) {
                        // The version text is not needed, only the exit code.
                    }
                    runs = process.waitFor() == 0;
                } catch (IOException | InterruptedException e) {
                    runs = false;
                }
                final boolean success = runs;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            handler.onSuccess();
                        } else {
                            handler.onFailure();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs ffmpeg with the arguments. Only one command runs at a time.
     */
    public void execute(final String[] args, final FFmpegExecuteResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        synchronized (this) {
            if (running) {
                throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
            }
            running = true;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder output = new StringBuilder();
                boolean exitedCleanly;
                try {
                    List<String> command = new ArrayList<>();
                    command.add("ffmpeg");
                    command.addAll(Arrays.asList(args));
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    // ffmpeg asks before overwriting a file; with its input closed the answer is no.
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    exitedCleanly = process.waitFor() == 0;
                } catch (IOException | InterruptedException e) {
                    output.append(e.getMessage());
                    exitedCleanly = false;
                }
                final boolean success = exitedCleanly;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
                synchronized (FFmpeg.this) {
                    running = false;
                }
            }
        }).start();
    }
}
