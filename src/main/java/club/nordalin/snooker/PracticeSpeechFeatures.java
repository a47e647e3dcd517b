/*
 * Turns a clip of 16 kHz PCM into 49 frames of 10 coefficients. Each frame takes 480 samples (30
 * ms), with frames 320 samples (20 ms) apart. The frame is Hann-windowed, zero-padded to 512,
 * transformed by an in-place radix-2 FFT, and pooled into 40 mel-spaced triangular bands from 20
 * Hz to 4 kHz. The bands are then log-compressed and projected by a DCT-II onto 10 coefficients.
 * The constructor precomputes every table, and extract reuses the instance's scratch arrays.
 */
package club.nordalin.snooker;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Fixed-shape cepstral features for 16 kHz audio: 49 frames of 10 coefficients each,
 * computed from 40 log filter bands.
 */
final class PracticeSpeechFeatures {
    private static final int WINDOW = 480, HOP = 320, FFT = 512;
    private static final int FILTERS = 40, COEFFICIENTS = 10;
    private final float[] window = new float[WINDOW];
    private final float[] real = new float[FFT], imag = new float[FFT];
    private final float[] cosine = new float[FFT / 2], sine = new float[FFT / 2];
    private final int[] reversal = new int[FFT];
    private final int[] left = new int[FFT / 2 + 1];
    private final float[] fraction = new float[FFT / 2 + 1];
    private final float[] bands = new float[FILTERS];
    private final float[][] dct = new float[COEFFICIENTS][FILTERS];

    PracticeSpeechFeatures() {
        for (int i = 0; i < WINDOW; i++)
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / WINDOW));
        for (int i = 0; i < FFT; i++)
            reversal[i] = Integer.reverse(i) >>> (32 - 9);
        for (int i = 0; i < FFT / 2; i++) {
            double radians = 2 * Math.PI * i / FFT;
            cosine[i] = (float) Math.cos(radians);
            // Negative sine gives the forward-transform twiddles e^(-2πik/512).
            sine[i] = (float) -Math.sin(radians);
        }

        // Using ln(1+f/700) without the usual constant factor does not matter, because positions
        // are divided by step and the factor cancels.
        final double lowest = mel(20), highest = mel(4_000);
        final double step = (highest - lowest) / (FILTERS + 1);
        for (int bin = 0; bin < left.length; bin++) {
            // FFT bin b lies at b×31.25 Hz. Its mel position, measured in filter spacings, is
            // split into a lower filter index and the weight it gives to the next filter up.
            double value = (mel(bin * 16_000.0 / FFT) - lowest) / step - 1;
            left[bin] = (int) Math.floor(value);
            fraction[bin] = (float) (value - left[bin]);
        }

        double scale = Math.sqrt(2.0 / FILTERS);
        for (int coefficient = 0; coefficient < COEFFICIENTS; coefficient++) {
            for (int band = 0; band < FILTERS; band++)
                dct[coefficient][band] = (float) (scale
                        * Math.cos(Math.PI * coefficient * (band + 0.5) / FILTERS));
        }
    }

    private static double mel(double frequency) {
        return Math.log1p(frequency / 700);
    }

    /**
     * pcm must hold at least 48×320+480 = 15,840 samples, and output at least 490 floats laid out
     * frame by frame.
     */
    void extract(short[] pcm, float[] output) {
        // Samples are scaled by the largest sample value, which is at least 1 so that silence does
        // not divide by zero.
        int frames = 49, peak = 1;
        for (short sample : pcm) peak = Math.max(peak, sample);
        for (int frame = 0; frame < frames; frame++) {
            int offset = frame * HOP;
            for (int i = 0; i < FFT; i++) {
                // Samples are stored at bit-reversed positions so that the butterflies below leave
                // the spectrum in natural bin order.
                real[reversal[i]] = i < WINDOW
                        ? pcm[offset + i] * window[i] / peak : 0;
                imag[i] = 0;
            }

            for (int size = 2; size <= FFT; size <<= 1) {
                int half = size >>> 1, step = FFT / size;
                for (int start = 0; start < FFT; start += size) {
                    for (int i = 0; i < half; i++) {
                        // For a stage of the given size, the twiddle index i×step selects
                        // e^(-2πi·i/size) from the 512-point table.
                        int even = start + i, odd = even + half, table = i * step;
                        float evenRe = real[even], evenIm = imag[even];
                        float oddRe = real[odd] * cosine[table]
                                - imag[odd] * sine[table];
                        float oddIm = real[odd] * sine[table]
                                + imag[odd] * cosine[table];
                        real[even] = evenRe + oddRe;
                        imag[even] = evenIm + oddIm;
                        real[odd] = evenRe - oddRe;
                        imag[odd] = evenIm - oddIm;
                    }
                }
            }

            Arrays.fill(bands, 0);
            // Bin 0 (DC) is skipped. The scan stops once a bin lies past the top filter and skips
            // bins below the lowest one, while index -1 feeds only band 0's rising edge.
            for (int bin = 1; bin < left.length; bin++) {
                int filter = left[bin];
                if (filter >= FILTERS) break;
                if (filter < -1) continue;
                float magnitude = (float) Math.sqrt(real[bin] * real[bin]
                        + imag[bin] * imag[bin]);
                if (filter >= 0) bands[filter] += magnitude * (1 - fraction[bin]);
                // Each bin's magnitude is shared between two neighbouring bands by its fraction,
                // which forms the overlapping triangles.
                if (++filter < FILTERS) bands[filter] += magnitude * fraction[bin];
            }
            for (int band = 0; band < FILTERS; band++)
                bands[band] = (float) Math.log(bands[band] + 1e-6);
            for (int coefficient = 0; coefficient < COEFFICIENTS; coefficient++) {
                float sum = 0;
                for (int band = 0; band < FILTERS; band++)
                    sum += bands[band] * dct[coefficient][band];
                output[frame * COEFFICIENTS + coefficient] = sum;
            }
        }
    }
}
