// Stand-in for libffmpeg's FFmpegNotSupportedException (com.github.hiteshsondhi88.libffmpeg.exceptions), written from this app's callers.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
