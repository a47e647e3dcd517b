/*
 * Runs a small convolutional network that turns one block of PCM audio into 12 label
 * probabilities. The constructor reads ten weight and bias blocks in a fixed order. Each call to
 * probabilities extracts 490 features into a shared buffer and applies one strided convolution. It
 * then runs four depthwise and pointwise pairs that pass activations back and forth between first
 * and second, averages over the 25-by-5 grid, and applies a dense layer and a softmax. All buffers
 * are instance fields reused on every call, so calls on one instance must not overlap.
 */
package club.nordalin.snooker;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class PracticeSpeechModel {
    private static final int MAGIC = 0x4b575331; // "KWS1"
    private static final int CHANNELS = 64, WIDTH = 5, HEIGHT = 25;
    /**
     * Element counts of the ten weight blocks in file order: 2560 is 64 channels of a 10-by-4
     * kernel, 576 is a 3-by-3 tap for each channel, 4096 is a 64-by-64 channel mix, and 768 maps
     * 64 averaged channels to 12 scores.
     */
    private static final int[] KERNELS = {
        2560, 576, 4096, 576, 4096, 576, 4096, 576, 4096, 768
    };

    private final PracticeSpeechFeatures frontend = new PracticeSpeechFeatures();
    /**
     * Holds 49 rows of 10 values, indexed row * 10 + column by firstLayer.
     */
    private final float[] features = new float[490];
    /**
     * Activations are stored position-major: channel c of grid cell (y, x) sits at (y * WIDTH + x)
     * * CHANNELS + c.
     */
    private final float[] first = new float[WIDTH * HEIGHT * CHANNELS];
    private final float[] second = new float[first.length];
    private final float[] average = new float[CHANNELS];
    private final float[][] weights = new float[KERNELS.length][];
    private final float[][] biases = new float[KERNELS.length][];
    /**
     * probabilities returns this same array, so a result is overwritten by the next call.
     */
    private final float[] scores = new float[12];

    PracticeSpeechModel(InputStream stream) throws IOException {
        DataInputStream input = new DataInputStream(new BufferedInputStream(stream));
        if (input.readInt() != MAGIC) throw new IOException("Invalid practice model");
        for (int i = 0; i < weights.length; i++) {
            weights[i] = floats(input, KERNELS[i]);
            // Each weight block is followed by its bias block; only the last block has 12 biases,
            // one per label.
            biases[i] = floats(input, i == 9 ? 12 : CHANNELS);
        }
        // Extra bytes mean the file does not match the KERNELS layout, so it is rejected rather
        // than partly used.
        if (input.read() != -1) throw new IOException("Unexpected practice model data");
    }

    private static float[] floats(DataInputStream input, int length) throws IOException {
        float[] values = new float[length];
        for (int i = 0; i < length; i++) {
            values[i] = input.readFloat();
            // A short stream fails in readFloat with an EOFException, and a NaN or infinite weight
            // is rejected here.
            if (!Float.isFinite(values[i])) throw new IOException("Invalid practice model weight");
        }
        return values;
    }

    private void firstLayer() {
        float[] kernel = weights[0], bias = biases[0];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // Stride 2 with 4 padded rows above and 1 padded column to the left. For example,
                // y = 0 reads feature rows -4..5, clipped to 0..5, and y = 24 reads rows 44..48. x
                // = 4 reads columns 7..10, clipped to 7..9.
                int top = y * 2 - 4, left = x * 2 - 1;
                for (int channel = 0; channel < CHANNELS; channel++) {
                    float value = bias[channel];
                    for (int row = Math.max(0, -top); row < 10 && top + row < 49; row++)
                        for (int column = Math.max(0, -left); column < 4 && left + column < 10; column++)
                            value += features[(top + row) * 10 + left + column]
                                    * kernel[channel * 40 + row * 4 + column];
                    first[(y * WIDTH + x) * CHANNELS + channel] = Math.max(0f, value);
                }
            }
        }
    }

    private void depthwise(int layer) {
        float[] kernel = weights[layer];
        for (int y = 0; y < HEIGHT; y++) for (int x = 0; x < WIDTH; x++) {
            int center = (y * WIDTH + x) * CHANNELS;
            // Bias is preloaded so the taps only add to it; taps that fall off the grid are
            // skipped, which acts as zero padding.
            System.arraycopy(biases[layer], 0, second, center, CHANNELS);
            for (int row = -1; row <= 1; row++) for (int column = -1; column <= 1; column++) {
                int sourceY = y + row, sourceX = x + column;
                if (sourceY < 0 || sourceY >= HEIGHT || sourceX < 0 || sourceX >= WIDTH) continue;
                int source = (sourceY * WIDTH + sourceX) * CHANNELS;
                // Tap (row, column), each in -1..1, selects a 64-weight slice with one weight per
                // channel, so channels never mix in this layer.
                int offset = ((row + 1) * 3 + column + 1) * CHANNELS;
                for (int channel = 0; channel < CHANNELS; channel++) second[center + channel] += first[source + channel] * kernel[offset + channel];
            }
            for (int channel = 0; channel < CHANNELS; channel++) second[center + channel] = Math.max(0f, second[center + channel]);
        }
    }

    private void pointwise(int layer) {
        float[] kernel = weights[layer], bias = biases[layer];
        for (int position = 0; position < first.length; position += CHANNELS) for (int output = 0; output < CHANNELS; output++) {
            float value = bias[output];
            // Row of the 64-by-64 matrix for this output channel; reading second and writing first
            // leaves the inputs intact while outputs are written.
            int retained = output * CHANNELS;
            for (int channel = 0; channel < CHANNELS; channel++) value += second[position + channel] * kernel[retained + channel];
            first[position + output] = Math.max(0f, value);
        }
    }

    float[] probabilities(short[] pcm) {
        frontend.extract(pcm, features);
        firstLayer();
        // Layers 1 to 8 run as four pairs, and each pair leaves its result in first, which is what
        // the averaging below reads.
        for (int layer = 1; layer < 9; layer += 2) {
            depthwise(layer);
            pointwise(layer + 1);
        }
        Arrays.fill(average, 0f);
        float total = 0f;
        for (int position = 0; position < first.length; position += CHANNELS)
            for (int channel = 0; channel < CHANNELS; channel++) average[channel] += first[position + channel];
        for (int channel = 0; channel < CHANNELS; channel++) average[channel] /= WIDTH * HEIGHT;
        float best = Float.NEGATIVE_INFINITY;
        // Layer 9 is the dense output layer; best tracks the largest score for the softmax.
        for (int label = 0; label < scores.length; label++) {
            float value = biases[9][label];
            for (int channel = 0; channel < CHANNELS; channel++) value += average[channel] * weights[9][label * CHANNELS + channel];
            scores[label] = value;
            best = Math.max(best, value);
        }
        for (int label = 0; label < scores.length; label++) {
            // Subtracting the maximum keeps every exp at or below 1. The top label contributes
            // exactly 1, so total is at least 1 when the scores are finite.
            scores[label] = (float) Math.exp(scores[label] - best);
            total += scores[label];
        }
        for (int label = 0; label < scores.length; label++) scores[label] /= total;
        return scores;
    }
}
