package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Stand-in for FFmpegAndroid's FFmpegNotSupportedException: declared by the runner's ffmpeg check,
 * which reports through its handler instead of throwing it.
 */
public class FFmpegNotSupportedException extends Exception {
}
