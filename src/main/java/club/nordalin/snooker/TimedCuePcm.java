/*
 * Synthesises cue tones as signed 16-bit samples at 24 kHz purely from formulas, so the same cue
 * always yields the same array. render builds one cue from its duration and envelope. The warning
 * helpers concatenate copies of the five-second cue, optionally followed by expiry samples
 * supplied by the caller.
 */
package club.nordalin.snooker;

/** Deterministic cue tones rendered as 24 kHz PCM. */
public final class TimedCuePcm {
    public static final int RATE = 24_000;

    private TimedCuePcm() { }

    public enum Sound {
        COUNTDOWN,
        FIVE_SECONDS,
        SHOT_EXPIRED,
        FRAME_EXPIRED
    }

    /**
     * These durations set the buffer sizes in render; a 1,000 ms cue gives 24,000 samples.
     */
    public static int durationMillis(Sound sound) {
        switch (sound) {
            case COUNTDOWN: return 80;
            case FIVE_SECONDS: return 1_000;
            case SHOT_EXPIRED: return 380;
            case FRAME_EXPIRED: return 300;
            default: throw new IllegalArgumentException("Unknown cue");
        }
    }

    public static short[] render(Sound sound) {
        int count = durationMillis(sound) * RATE / 1_000;
        short[] pcm = new short[count];
        // COUNTDOWN is a single note at 1,320 Hz filling its 80 ms (1,920 samples).
        if (sound == Sound.COUNTDOWN) {
            note(pcm, 0, 80, 1_320, 0.27);
        } else if (sound == Sound.FIVE_SECONDS) {
            for (int i = 0; i < count; i++) {
                double t = i / (double) RATE;
                // Dividing by count - 1 makes progress reach exactly 1 on the last sample, so the
                // fade ends at zero.
                double progress = i / (double) (count - 1);
                // A 3 ms raised-cosine attack, then an envelope (1 - p)^2 (1 + p) that starts at 1
                // and falls smoothly to zero over the second.
                double attack = t >= .003 ? 1
                        : .5 * (1 - Math.cos(Math.PI * t / .003));
                double fade = 1 - progress;
                double value = attack * fade * fade * (1 + progress)
                        * (Short.MAX_VALUE * .72) * Math.sin(2 * Math.PI * 520 * t);
                pcm[i] = (short) Math.round(value);
            }
        } else if (sound == Sound.SHOT_EXPIRED) {
            for (int i = 0; i < count; i++) {
                double t = i / (double) RATE;
                double attack = Math.min(1, t / .004);
                // Decay reaches zero at 280 ms, so the last 100 ms (2,400 samples) are silent.
                double decay = Math.max(0, 1 - t / .28);
                // Phase of a falling sweep whose rate is 740 - 1,200 t Hz: 740 Hz at the start,
                // down to 284 Hz at 380 ms.
                double phase = 2 * Math.PI * (740 * t - 600 * t * t);
                double value = attack * decay * decay * 17_038.84
                        * (Math.sin(phase) + .16 * Math.sin(2 * phase)) / 1.16;
                pcm[i] = (short) Math.round(value);
            }
        } else {
            // FRAME_EXPIRED gets a 9 ms raised-cosine attack and a squared linear decay over 300
            // ms.
            for (int i = 0; i < count; i++) {
                double t = i / (double) RATE;
                double attack = t >= .009 ? 1
                        : .5 * (1 - Math.cos(Math.PI * t / .009));
                double decay = Math.pow(1 - i / (double) (count - 1), 2);
                double hz = sound == Sound.SHOT_EXPIRED ? 660 : 528;
                double value = attack * decay * 7_208.74
                        * (Math.sin(2 * Math.PI * hz * t)
                        + .10 * Math.sin(4 * Math.PI * hz * t)) / 1.10;
                pcm[i] = (short) Math.round(value);
            }
        }
        return pcm;
    }

    private static void chime(short[] pcm, int offset, int duration, double hz,
                              double gain) {
        int start = offset * RATE / 1_000;
        int count = duration * RATE / 1_000;
        for (int i = 0; i < count; i++) {
            int index = start + i;
            if (index >= pcm.length) return;
            double t = i / (double) RATE;
            double attack = t >= .007 ? 1
                    : .5 * (1 - Math.cos(Math.PI * t / .007));
            double decay = Math.pow(1 - i / (double) (count - 1), 1.6);
            double tone = (Math.sin(2 * Math.PI * hz * t)
                    + .08 * Math.sin(4 * Math.PI * hz * t)) / 1.08;
            pcm[index] = (short) Math.round(Short.MAX_VALUE * gain
                    * (attack * decay) * tone);
        }
    }

    /** Repeats the five-second warning cue the given number of times. */
    public static short[] renderWarnings(int count) {
        // Three warnings give 3 × 24,000 = 72,000 samples.
        if (count < 1 || count > 5) throw new IllegalArgumentException("One to five warnings required");
        short[] one = render(Sound.FIVE_SECONDS);
        short[] combined = new short[one.length * count];
        for (int i = 0; i < count; i++) {
            System.arraycopy(one, 0, combined, i * one.length, one.length);
        }
        return combined;
    }

    /** Warning cues immediately followed by the given expiry PCM. */
    public static short[] renderWarningsWithExpiry(int count, short[] expiry) {
        if (expiry == null || expiry.length == 0) {
            throw new IllegalArgumentException("Expiry PCM required");
        }
        short[] warnings = renderWarnings(count);
        short[] combined = new short[warnings.length + expiry.length];
        System.arraycopy(warnings, 0, combined, 0, warnings.length);
        System.arraycopy(expiry, 0, combined, warnings.length, expiry.length);
        return combined;
    }

    /**
     * Adds a tone into pcm rather than overwriting it, clamps the sum to ±30,000, and stops at the
     * buffer end. The decay factor stays at 1 until the last 45 ms: for 80 ms, (1 - p) × 80 / 45
     * drops below 1 after 35 ms, then fades linearly to zero.
     */
    private static void note(short[] pcm, int offset, int duration, double hz,
                             double gain) {
        int start = offset * RATE / 1_000;
        int count = duration * RATE / 1_000;
        for (int i = 0; i < count; i++) {
            int index = start + i;
            if (index >= pcm.length) return;
            double t = i / (double) RATE;
            // Linear 9 ms attack; the peak is 24,000 × gain, which is 6,480 for the countdown's
            // 0.27.
            double attack = Math.min(1, t / .009);
            double decay = Math.min(1, (1 - i / (double) (count - 1))
                    * duration / 45.0);
            double tone = (Math.sin(2 * Math.PI * hz * t)
                    + .15 * Math.sin(4 * Math.PI * hz * t)) / 1.15;
            int mixed = pcm[index] + (int) Math.round(24_000 * gain
                    * (attack * decay) * tone);
            pcm[index] = (short) Math.max(-30_000, Math.min(30_000, mixed));
        }
    }
}
