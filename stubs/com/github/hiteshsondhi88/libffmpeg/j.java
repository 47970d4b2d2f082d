package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for FFmpegAndroid's load-binary response handler, called by {@link d} on the main
 * thread: c() when ffmpeg cannot run, d() when it can. Both do nothing unless overridden.
 */
public class j {
    public void c() {
    }

    public void d() {
    }
}
