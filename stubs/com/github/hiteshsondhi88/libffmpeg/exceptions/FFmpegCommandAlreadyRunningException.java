package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Stand-in for FFmpegAndroid's FFmpegCommandAlreadyRunningException: thrown by the runner when a
 * command is started while another one runs.
 */
public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
