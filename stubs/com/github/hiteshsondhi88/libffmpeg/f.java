package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for FFmpegAndroid's execute response handler base class: every callback of {@link c}
 * does nothing unless overridden.
 */
public class f implements c {
    @Override
    public void a() {
    }

    @Override
    public void b(String s) {
    }

    @Override
    public void c(String s) {
    }

    @Override
    public void a(String s) {
    }

    @Override
    public void b() {
    }
}
