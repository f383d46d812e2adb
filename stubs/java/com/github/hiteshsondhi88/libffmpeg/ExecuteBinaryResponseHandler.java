// Stand-in for libffmpeg's ExecuteBinaryResponseHandler (com.github.hiteshsondhi88.libffmpeg), written from this app's callers.
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Told, on the main thread, how an ffmpeg run goes: each output line as progress, then the whole
 * output as success or failure, then finish.
 */
public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
