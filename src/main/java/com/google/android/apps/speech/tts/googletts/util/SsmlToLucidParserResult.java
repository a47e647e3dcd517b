/*
 * Holds the byte output of the SSML conversion together with a flag saying whether it succeeded.
 */
package com.google.android.apps.speech.tts.googletts.util;

public final class SsmlToLucidParserResult {
    public final byte[] lucid;
    public final boolean success;

    public SsmlToLucidParserResult(byte[] lucid, boolean success) {
        this.lucid = lucid;
        this.success = success;
    }
}
