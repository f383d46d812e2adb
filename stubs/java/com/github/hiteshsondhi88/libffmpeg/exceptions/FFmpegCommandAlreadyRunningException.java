// Stand-in for libffmpeg's FFmpegCommandAlreadyRunningException (com.github.hiteshsondhi88.libffmpeg.exceptions), written from this app's callers.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
