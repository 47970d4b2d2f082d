package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for FFmpegAndroid's execute response handler, called by {@link FFmpeg} on the main
 * thread: onStart when the command starts, onProgress with each output line, onSuccess or
 * onFailure with the whole output, then onFinish when it has finished.
 */
public interface FFmpegExecuteResponseHandler {
    void onStart();

    void onProgress(String s);

    void onFailure(String s);

    void onSuccess(String s);

    void onFinish();
}
