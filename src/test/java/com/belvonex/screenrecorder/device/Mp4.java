package com.belvonex.screenrecorder.device;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test-device part: real small MP4 files as a device's recorder leaves them, made and measured
 * with Debian's ffmpeg and ffprobe (H.264, 160x120, 10 fps, a key frame every second).
 */
public final class Mp4 {

    private Mp4() {
    }

    public static File make(File dir, String name, int seconds) throws Exception {
        File file = new File(dir, name);
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=160x120:rate=10",
                "-pix_fmt", "yuv420p", "-g", "10", file.getAbsolutePath());
        return file;
    }

    /** The file's duration in milliseconds, as ffprobe reads it. */
    public static long durationMs(File file) throws Exception {
        String out = run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getAbsolutePath());
        return Math.round(Double.parseDouble(out.trim()) * 1000);
    }

    /**
     * Runs the main looper 20 ms at a time until done holds, giving background threads (the
     * FFmpeg stand-in's, ExoPlayer's) real time in between. Fails after 30 s.
     */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().close();
        Scanner scanner = new Scanner(process.getInputStream()).useDelimiter("\\A");
        String out = scanner.hasNext() ? scanner.next() : "";
        if (process.waitFor() != 0) {
            throw new IOException(command[0] + " failed: " + out);
        }
        return out;
    }
}
