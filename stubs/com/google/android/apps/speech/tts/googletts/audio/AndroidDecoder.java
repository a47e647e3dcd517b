package com.google.android.apps.speech.tts.googletts.audio;

/**
 * Stand-in for the offline voice engine's native audio decoder, which is outside code and is not
 * rebuilt here. It holds only what AndroidComposerImpl calls. No native decoder exists, so
 * initialize() returns 0; BundledGoogleReferee reports the voice as unavailable when the native
 * library "tts_android" fails to load, which it does before a composer is ever built.
 */
public final class AndroidDecoder {
    public AndroidDecoder() {
    }

    /** Returns 0: no native decoder. */
    public long initialize() {
        return 0L;
    }

    /** Nothing to release. */
    public void close() {
    }
}
