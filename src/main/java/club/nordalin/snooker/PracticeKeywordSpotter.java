/*
 * Spots a spoken yes or no in a stream of 16-bit samples. The audio is cut into 320-sample frames
 * and an adaptive noise floor is tracked. Speech segments are found by loudness, and each accepted
 * segment is passed to the speech model, centred in a fixed clip. accept feeds frames to nextFrame
 * and returns 1 for yes, 2 for no, or 0. After a command, or after an utterance too long for the
 * clip, input is ignored until ten quiet frames pass.
 */
package club.nordalin.snooker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class PracticeKeywordSpotter {
    /**
     * The 70-frame history ring holds the 50-frame clip plus the eight quiet frames that end a
     * segment.
     */
    private static final int FRAME = 320, HISTORY = FRAME * 70, CLIP = FRAME * 50;
    static final String MODEL_ASSET = "practice/yes-no-kws.bin";
    private static final int YES = 9, NO = 3;
    private final PracticeSpeechModel model;
    private final short[] history = new short[HISTORY];
    private final short[] clip = new short[CLIP];
    private final float[] levels = new float[64], orderedLevels = new float[64];
    private int cursor, releaseFrames, onsetFrames, voicedFrames, levelIndex, partialSamples;
    private long totalSamples, speechStart = -1, lastSpeech;
    private float noiseFloor = 35;
    private double partialSum, partialEnergy;
    private boolean blockingHardCommand;

    PracticeKeywordSpotter(InputStream model) throws IOException {
        this.model = new PracticeSpeechModel(model); reset();
    }

    void reset() {
        releaseFrames = onsetFrames = voicedFrames = levelIndex = partialSamples = cursor = 0;
        totalSamples = speechStart = lastSpeech = 0; speechStart = -1; noiseFloor = 35;
        partialSum = partialEnergy = 0; blockingHardCommand = false;
        Arrays.fill(levels, -1);
    }

    /**
     * Returns at the frame that yields a command, so the rest of that call's samples are not read.
     */
    int accept(short[] samples, int count) {
        if (count < 0 || count > samples.length) throw new IllegalArgumentException("Invalid audio length");
        for (int i = 0; i < count; i++) {
            int sample = samples[i];
            history[cursor] = samples[i];
            cursor = (cursor + 1) % HISTORY;
            totalSamples++;
            partialSum += sample;
            partialEnergy += (double) sample * sample;
            if (++partialSamples != FRAME) continue;
            double mean = partialSum / FRAME;
            // Frame loudness is the standard deviation, so a constant offset in the samples does
            // not count as speech.
            float rms = (float) Math.sqrt(Math.max(0, partialEnergy / FRAME - mean * mean));
            partialSamples = 0; partialEnergy = 0; partialSum = 0;
            int command = nextFrame(rms);
            if (command != 0) return command;
        }
        return 0;
    }

    private int nextFrame(float rms) {
        // A value of -1 in levels marks a fresh start, and the first frame then fills all 64
        // slots. Every eighth frame the floor becomes the 10th percentile of the last 64 frames,
        // at least 15.
        if (levels[0] < 0) Arrays.fill(levels, Math.max(15, rms));
        levels[levelIndex] = rms;
        levelIndex = (levelIndex + 1) % levels.length;
        if (levelIndex % 8 == 0) {
            System.arraycopy(levels, 0, orderedLevels, 0, levels.length);
            Arrays.sort(orderedLevels);
            noiseFloor = Math.max(15, orderedLevels[levels.length / 10]);
        }
        // Starting speech needs more than continuing it: above 62 and 3.1 times the floor to
        // start, then above 45 and 1.8 times to continue.
        float onset = Math.max(speechStart < 0 ? 62 : 45, speechStart < 0 ? noiseFloor * 3.1f : noiseFloor * 1.8f);
        boolean speech = rms > onset;
        if (blockingHardCommand) {
            releaseFrames = speech ? 0 : releaseFrames + 1;
            if (releaseFrames >= 10) {
                blockingHardCommand = false;
                releaseFrames = 0;
            }
            return 0;
        }
        if (speechStart < 0) {
            onsetFrames = speech ? onsetFrames + 1 : 0;
            // Two loud frames in a row start a segment, which is dated back to the first of them.
            if (onsetFrames >= 2) {
                speechStart = totalSamples - (long) onsetFrames * FRAME;
                lastSpeech = totalSamples;
                voicedFrames = onsetFrames;
                onsetFrames = 0;
            }
            return 0;
        }
        if (speech) {
            lastSpeech = totalSamples;
            voicedFrames++;
            // Speech longer than the clip is dropped, and input stays blocked until it goes quiet.
            if (lastSpeech - speechStart > CLIP) {
                speechStart = -1;
                blockingHardCommand = true;
                releaseFrames = 0;
            }
            return 0;
        }
        // A segment ends after eight quiet frames. It is kept only if it has at least five loud
        // frames and six frames from start to last speech.
        if (totalSamples - lastSpeech < FRAME * 8) return 0;
        long start = speechStart, end = lastSpeech;
        int speechSamples = (int) (end - start);
        speechStart = -1;
        onsetFrames = 0;
        if (voicedFrames < 5 || speechSamples < FRAME * 6) return 0;
        // Centres the speech in the clip. Example: 6400 samples give a margin of 4800 on each
        // side. If the stream began less than 4800 samples before start, offset leaves leading
        // zeros so the speech stays centred.
        int margin = (CLIP - speechSamples) / 2;
        long clipStart = Math.max(0, start - margin), clipEnd = Math.min(totalSamples, end + margin);
        int clipSamples = (int) (clipEnd - clipStart);
        int before = (int) (start - clipStart);
        // Ring index of clipStart; the copy splits in two where the ring wraps.
        int source = (cursor - (int) (totalSamples - clipStart) + HISTORY) % HISTORY;
        int offset = margin - before;
        Arrays.fill(clip, (short) 0);
        int firstChunk = Math.min(clipSamples, HISTORY - source);
        System.arraycopy(history, source, clip, offset, firstChunk);
        System.arraycopy(history, 0, clip, offset + firstChunk, clipSamples - firstChunk);
        float[] probabilities = model.probabilities(clip);
        boolean blocking = probabilities[YES] >= .77f;
        int command = blocking ? 1 : probabilities[NO] >= .81f ? 2 : 0;
        if (command != 0) {
            blockingHardCommand = true;
            releaseFrames = 0;
        }
        return command;
    }
}
