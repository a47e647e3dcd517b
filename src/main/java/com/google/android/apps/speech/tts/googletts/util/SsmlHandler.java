/*
 * Exposes a native call that converts an SSML string into SsmlToLucidParserResult.
 */
package com.google.android.apps.speech.tts.googletts.util;

public final class SsmlHandler {
    private SsmlHandler() {
    }

    public static native SsmlToLucidParserResult nativeSsmlToLucid(String ssml);
}
