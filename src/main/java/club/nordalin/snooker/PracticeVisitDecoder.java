/*
 * Recognises a spoken frame number followed by "next" using a pocketsphinx decoder restricted to a
 * JSGF grammar. The constructor first unpacks nine model files from a zip asset into app storage,
 * skipping that step when every file already has its expected size. After begin, each accept call
 * feeds a chunk of audio and returns -1 until speech has been followed by non-speech. At that
 * point the hypothesis is parsed and checked against per-word acoustic scores. close ends any
 * utterance and frees the native decoder.
 */
package club.nordalin.snooker;

import android.content.Context;

import edu.cmu.pocketsphinx.Config;
import edu.cmu.pocketsphinx.Decoder;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.Segment;
import edu.cmu.pocketsphinx.SegmentList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class PracticeVisitDecoder implements AutoCloseable {
    private static final String[] FILES = {
        "feat.params", "mdef", "means", "noisedict",
        "sendump", "transition_matrices", "variances", "visit.dict", "visit.gram"
    };
    /**
     * Expected byte length of the FILES entry at the same index; used both to skip extraction and
     * to check each extracted entry.
     */
    private static final int[] SIZES = {
        165, 2_959_176, 838_732, 56, 1_969_024, 2_080, 838_732, 966, 876
    };

    private final Decoder decoder;
    private boolean open;
    private boolean spoken;
    private boolean rejectLong;
    /**
     * Counts only samples in chunks that the decoder reports as speech.
     */
    private int utteranceSamples;

    PracticeVisitDecoder(Context context) throws IOException {
        File model = prepare(context);
        System.loadLibrary("pocketsphinx_jni");
        Config config = Decoder.defaultConfig();
        try {
            config.setString("-hmm", model.getAbsolutePath());
            config.setString("-dict", new File(model, "visit.dict").getAbsolutePath());
            config.setString("-logfn", "/dev/null");
            config.setFloat("-samprate", 16000.0);
            config.setBoolean("-remove_noise", true);
            config.setInt("-vad_postspeech", 90);
            decoder = new Decoder(config);
        } finally {
            config.delete();
        }
        try {
            decoder.setJsgfFile("visit", new File(model, "visit.gram").getAbsolutePath());
            decoder.setSearch("visit");
        } catch (RuntimeException problem) {
            // The constructor has not completed, so close can never run; the decoder is freed here
            // before the error propagates.
            decoder.delete();
            throw problem;
        }
    }

    /**
     * Static and synchronized, so two instances never extract into the same directory at once.
     */
    private static synchronized File prepare(Context context) throws IOException {
        File root = new File(context.getNoBackupFilesDir(), "practice-english-visit-6f57c19e5c61");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Could not prepare practice audio model");
        boolean ready = true;
        // A missing file has length 0, so a single absent or wrong-sized file forces a full
        // re-extraction.
        for (int i = 0; i < FILES.length; i++) ready &= new File(root, FILES[i]).length() == SIZES[i];
        if (ready) return root;
        byte[] buffer = new byte[16384];
        try (ZipInputStream input = new ZipInputStream(context.getAssets().open("practice/visit-en-ptm.zip"))) {
            for (int i = 0; i < FILES.length; i++) {
                ZipEntry entry = input.getNextEntry();
                // Entries must appear in the archive in exactly FILES order.
                if (entry == null || !FILES[i].equals(entry.getName())) throw new IOException("Incomplete practice model");
                File target = new File(root, FILES[i]);
                File temporary = new File(root, FILES[i] + ".tmp");
                int total = 0;
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        // Checked during the copy, so an oversized entry fails as soon as it
                        // passes its expected size.
                        if (total > SIZES[i]) throw new IOException("Unexpected model size");
                        output.write(buffer, 0, read);
                    }
                    if (total != SIZES[i]) throw new IOException("Truncated practice model");
                    output.getFD().sync();
                }
                // The file is written to .tmp, synced, then renamed atomically, so a file at a
                // target path was always written completely.
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return root;
    }

    void begin() {
        // Any open utterance is closed first, so begin can be called at any time.
        end();
        decoder.startUtt();
        open = true;
        spoken = rejectLong = false;
        utteranceSamples = 0;
    }

    int accept(short[] pcm, int count, int expectedFrame) {
        if (!open) throw new IllegalStateException("Missing recognition turn");
        decoder.processRaw(pcm, count, false, false);
        boolean current = decoder.getInSpeech();
        if (current) {
            spoken = true;
            utteranceSamples += count;
            // At 16000 samples per second, 112000 is 7 seconds of speech. A longer turn is marked
            // for rejection but keeps decoding until silence.
            if (utteranceSamples > 112_000) rejectLong = true;
        }
        if (!spoken || current) return -1;
        end();
        int frame = -1;
        // 4800 samples is 0.3 seconds; shorter speech is discarded without reading a hypothesis.
        if (!rejectLong && utteranceSamples >= 4_800) {
            Hypothesis hypothesis = decoder.hyp();
            if (hypothesis != null) try {
                int parsed = PracticeVoiceCommands.parseVisit(hypothesis.getHypstr(), expectedFrame);
                if (parsed >= 0 && clearNumberAndNext()) frame = parsed;
            } finally {
                hypothesis.delete();
            }
        }
        // On rejection the decoder restarts at once so the next accept works; on success it stays
        // closed until the caller calls begin.
        if (frame < 0) begin();
        return frame;
    }

    private boolean clearNumberAndNext() {
        SegmentList segments = decoder.seg();
        if (segments == null) return false;
        boolean sawNext = false;
        int numberScore = 0, numberFrames = 0;
        try {
            for (Segment segment : segments) {
                String word = segment.getWord();
                // Skips filler and marker tokens, which carry no word score.
                if (word.startsWith("<") || word.startsWith("(")) continue;
                int frames = segment.getEndFrame() + 1 - segment.getStartFrame();
                if (frames <= 0) return false;
                int score = segment.getAscore();
                // Also matches alternate pronunciations such as next(2). A later "next" overwrites
                // the verdict of an earlier one.
                if (word.equals("next") || word.startsWith("next(")) {
                    sawNext = frames >= 9 && score >= frames * -32;
                    continue;
                }
                int floor = word.equals("oh") ? -78 : -65;
                // Each number word must average at least -65 per frame, or -78 for "oh"; for
                // example, 10 frames need a score of at least -650.
                if (score < floor * frames) return false;
                numberScore += score;
                numberFrames += frames;
            }
        } finally { segments.delete(); }
        // For example, number words totalling -700 over 20 frames average -35, which passes the
        // -38 limit.
        return sawNext && numberFrames >= 5 && numberScore >= numberFrames * -38;
    }

    void end() {
        if (!open) return;
        open = false;
        decoder.endUtt();
    }

    /**
     * The object must not be used after close, because the native decoder is freed.
     */
    @Override public void close() { end(); decoder.delete(); }
}
