/*
 * Wraps a native composer that writes synthesized audio into a shared direct buffer, one chunk at
 * a time. The call order is: construct, then initialize (which builds the decoder and native
 * composer and throws on failure), then setup for each input, then repeated read calls. During
 * read, native code reports chunks through audioAvailable, and consume copies each chunk out. A
 * buffer limit of 0 means no chunk is pending, and a new chunk is refused until the previous one
 * is consumed. close frees the native composer and then the decoder.
 */
package com.google.android.apps.speech.tts.googletts.local.greco3;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.ParcelFileDescriptor;

import com.google.android.apps.speech.tts.googletts.audio.AndroidDecoder;

import java.nio.ByteBuffer;

public final class AndroidComposerImpl implements AutoCloseable {

    private final AndroidDecoder decoder = new AndroidDecoder();
    private long composerRef;
    public final AssetManager assetManager;
    public final ByteBuffer directAudioBuffer;
    private final int expectedSampleRateHz;
    public int callbackSampleRate;
    public int chunks;
    public int timepoints;

    public AndroidComposerImpl(Context context, int maxBytes, int expectedSampleRateHz) {
        this.assetManager = context.getAssets();
        this.directAudioBuffer = ByteBuffer.allocateDirect(maxBytes);
        // A new direct buffer starts with limit equal to capacity; setting it to 0 marks it empty.
        this.directAudioBuffer.limit(0);
        this.expectedSampleRateHz = expectedSampleRateHz;
    }

    public void initialize(ParcelFileDescriptor fd0, String settings) {
        long decoderRef = this.decoder.initialize();
        this.composerRef = jniConstruct(decoderRef);
        // A zero reference means native construction failed.
        if (this.composerRef == 0 || !jniInit(this.composerRef, fd0.getFd(), settings)) {
            throw new IllegalStateException("Composer init failed");
        }
    }

    public boolean setup(byte[] modelBytes, byte[] paramBytes) {
        this.directAudioBuffer.position(0);
        this.directAudioBuffer.limit(0);
        return jniSyncSetupBuffered(this.composerRef, modelBytes, paramBytes);
    }

    public int read() {
        return jniSyncReadBuffered(this.composerRef);
    }

    public byte[] consume() {
        // Example: after a 480-byte chunk this returns 480 bytes and leaves the buffer empty.
        byte[] ret = new byte[this.directAudioBuffer.remaining()];
        this.directAudioBuffer.get(ret);
        this.directAudioBuffer.position(0);
        this.directAudioBuffer.limit(0);
        return ret;
    }

    // Called from native code when a chunk of audio has been written into the direct buffer.
    private boolean audioAvailable(int lengthBytes, int sampleRate) {
        this.callbackSampleRate = sampleRate;
        // Refuses when the previous chunk is unconsumed, the rate differs from the expected one,
        // or the length is negative, larger than capacity, or odd. The reported rate is recorded
        // even when refused.
        if (this.directAudioBuffer.hasRemaining()
                || sampleRate != this.expectedSampleRateHz
                || lengthBytes < 0
                || lengthBytes > directAudioBuffer.capacity()
                || (lengthBytes & 1) != 0) {
            return false;
        }

        directAudioBuffer.position(0);
        directAudioBuffer.limit(lengthBytes);
        this.chunks++;
        return true;
    }

    /**
     * Only counts timepoints; the arguments are not used.
     */
    private boolean timepointAvailable(int type, int position, int length, int sample, double time) {
        this.timepoints++;
        return true;
    }

    private native long jniConstruct(long decoderRef);

    private native void jniDelete(long composerRef);

    private native boolean jniInit(long composerRef, int fd, String settings);

    private native int jniSyncReadBuffered(long composerRef);

    private native boolean jniSyncSetupBuffered(long composerRef, byte[] modelBytes, byte[] paramBytes);

    @Override
    public void close() {
        long ref = this.composerRef;
        // Zeroed first so a second close skips jniDelete; the finally block closes the decoder
        // even if jniDelete throws.
        this.composerRef = 0;
        try {
            if (ref != 0) {
                jniDelete(ref);
            }
        } finally {
            this.decoder.close();
        }
    }
}
