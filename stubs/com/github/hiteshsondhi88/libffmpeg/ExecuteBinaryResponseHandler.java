package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for FFmpegAndroid's execute response handler base class: every callback of
 * {@link FFmpegExecuteResponseHandler} does nothing unless overridden.
 */
public class ExecuteBinaryResponseHandler implements FFmpegExecuteResponseHandler {
    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(String s) {
    }

    @Override
    public void onFailure(String s) {
    }

    @Override
    public void onSuccess(String s) {
    }

    @Override
    public void onFinish() {
    }
}
