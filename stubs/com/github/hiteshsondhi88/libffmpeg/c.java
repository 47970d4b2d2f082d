package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for FFmpegAndroid's execute response handler, called by {@link d} on the main thread:
 * a() when the command starts, b(String) with each output line, a(String) on success or c(String)
 * on failure with the whole output, then b() when it has finished.
 */
public interface c {
    void a();

    void b(String s);

    void c(String s);

    void a(String s);

    void b();
}
