// Stand-in for libffmpeg's LoadBinaryResponseHandler (com.github.hiteshsondhi88.libffmpeg), written from this app's callers.
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Told, on the main thread, whether the ffmpeg program can be used.
 */
public class LoadBinaryResponseHandler {

    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
