package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for FFmpegAndroid's load-binary response handler, called by {@link FFmpeg} on the
 * main thread: onFailure when ffmpeg cannot run, onSuccess when it can. Both do nothing unless
 * overridden.
 */
public class LoadBinaryResponseHandler {
    public void onFailure() {
    }

    public void onSuccess() {
    }
}
