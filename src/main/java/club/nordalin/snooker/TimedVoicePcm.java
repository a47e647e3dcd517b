/*
 * Prepares the spoken countdown audio. phrase trims a raw 16-bit little-endian clip to its speech
 * with short padding. sequence lays ten words into a ten-second buffer, one per second. Plan maps
 * the elapsed-realtime clock to the number due.
 */
package club.nordalin.snooker;

import java.util.Arrays;

final class TimedVoicePcm {
    static final int RATE = 24_000;
    static final String[] WORDS = {"", "One.", "Two.", "Three.", "Four.", "Five.",
            "Six.", "Seven.", "Eight.", "Nine.", "Ten."};

    static short[] phrase(byte[] signed16LittleEndian) {
        if (signed16LittleEndian == null || (signed16LittleEndian.length & 1) != 0
                || signed16LittleEndian.length > RATE * 6) {
            throw new IllegalArgumentException("Invalid countdown PCM");
        }
        int count = signed16LittleEndian.length / 2;
        short[] samples = new short[count];
        int speechStart = -1;
        int speechEnd = -1;
        for (int i = 0; i < count; i++) {
            // The low byte is taken unsigned and the high byte carries the sign.
            samples[i] = (short) ((signed16LittleEndian[i * 2] & 0xff) | (signed16LittleEndian[i * 2 + 1] << 8));
            // Samples of magnitude 64 or more count as speech.
            if (Math.abs(samples[i]) >= 64) {
                if (speechStart < 0) speechStart = i;
                speechEnd = i;
            }
        }
        if (speechStart < 0) throw new IllegalArgumentException("Silent countdown PCM");
        // Keeps 192 samples (8 ms) before and 288 (12 ms) after the speech, bounded by the clip.
        speechStart = Math.max(0, speechStart - RATE / 125);
        speechEnd = Math.min(count, speechEnd + 1 + RATE * 3 / 250);
        // A word may last at most 22,800 samples, or 0.95 s, so it ends before the next slot.
        if (speechEnd - speechStart > RATE * 19 / 20) {
            throw new IllegalArgumentException("Countdown word exceeds its slot");
        }
        return Arrays.copyOfRange(samples, speechStart, speechEnd);
    }

    static short[] sequence(short[][] phrasesByNumber) {
        if (phrasesByNumber == null || phrasesByNumber.length != 11) {
            throw new IllegalArgumentException("Ten words required");
        }
        short[] out = new short[RATE * 10];
        for (int n = 10; n >= 1; n--) {
            if (phrasesByNumber[n] == null || phrasesByNumber[n].length == 0
                    || phrasesByNumber[n].length > RATE * 19 / 20) {
                throw new IllegalArgumentException("Invalid word slot");
            }
            // Ten goes at offset 0 and one at 9 × RATE, so the buffer counts down in playback
            // order.
            System.arraycopy(phrasesByNumber[n], 0, out, (10 - n) * RATE, phrasesByNumber[n].length);
        }
        return out;
    }

    static final class Plan {
        final long endMillis;
        final int firstNumber;

        Plan(long startedAt, long remainingMillis) {
            // Negative, empty or overflowing input leaves a plan whose numberAt always returns 0.
            if (startedAt < 0L || remainingMillis <= 0L || startedAt > Long.MAX_VALUE - remainingMillis) {
                endMillis = -1L;
                firstNumber = 0;
                return;
            }
            // For 3,400 ms remaining the first number is 3; exactly 3,000 ms gives 2.
            endMillis = startedAt + remainingMillis;
            // Highest whole second still ahead, at most ten.
            firstNumber = (int) Math.min(10L, (remainingMillis - 1L) / 1_000L);
        }

        int numberAt(long elapsedMillis) {
            if (firstNumber <= 0 || endMillis <= elapsedMillis) return 0;
            long remaining = endMillis - elapsedMillis;
            // Adding 120 ms lets a number come due slightly before its second: 2,900 ms left still
            // gives 3.
            long tick = (remaining + 120L) / 1_000L;
            return Math.max(0, (int) Math.min(firstNumber, tick));
        }

        /**
         * The moment when number seconds remain.
         */
        long deadline(int number) { return endMillis - number * 1_000L; }
    }
}
