/*
 * Holds spoken text as an ordered list of spans, each plain or paired with an IPA pronunciation,
 * and renders it as plain text or SSML. Instances are immutable: plain and ipa build a single
 * span, and append joins two values with a space and merges neighbouring plain spans. The
 * constructor bounds the span count and total phoneme length, and ssml and plainSsml bound the
 * markup length; each overflow throws IllegalArgumentException.
 */
package club.nordalin.snooker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Closed speech-markup subset supported by Android TTS engines through SSML. */
final class SpeechText {
    private static final int MAX_SPANS = 256;
    private static final int MAX_METADATA = 8 * 1024;
    private static final int MAX_SSML = 64 * 1024;

    private static final class Span {
        final String text;
        final String ipa;
        Span(String text, String ipa) { this.text = text; this.ipa = ipa; }
    }

    private final List<Span> spans;
    private final String plain;
    private final int metadata;

    /**
     * Copies the list so later changes by the caller cannot alter this instance; the metadata
     * total counts characters of the ipa strings.
     */
    private SpeechText(List<Span> parts) {
        if (parts.size() > MAX_SPANS) throw new IllegalArgumentException("Speech span bound");
        spans = Collections.unmodifiableList(new ArrayList<>(parts));
        StringBuilder text = new StringBuilder();
        int bytes = 0;
        for (Span span : spans) {
            text.append(span.text);
            if (span.ipa != null) bytes += span.ipa.length();
        }
        if (bytes > MAX_METADATA) throw new IllegalArgumentException("Speech metadata bound");
        plain = text.toString();
        metadata = bytes;
    }

    static SpeechText plain(String text) {
        // A null text becomes an empty span.
        return new SpeechText(Collections.singletonList(new Span(text == null ? "" : text, null)));
    }

    static SpeechText ipa(String text, String phonemes) {
        // Blank text or blank phonemes are rejected because a phoneme element needs both.
        if (text == null || text.trim().isEmpty() || phonemes == null || phonemes.trim().isEmpty()) {
            throw new IllegalArgumentException("Phoneme text required");
        }
        return new SpeechText(Collections.singletonList(new Span(text, phonemes)));
    }

    /**
     * Example: plain("a").append(plain("b")) merges "a", " " and "b" into one span "a b";
     * appending ipa("x", "y") instead gives "a " followed by the phoneme span. Throws if the
     * result exceeds the span bound.
     */
    SpeechText append(SpeechText other) {
        if (other == null) throw new IllegalArgumentException("Speech text required");
        ArrayList<Span> joined = new ArrayList<>(spans);
        joined.add(new Span(" ", null));
        joined.addAll(other.spans);
        ArrayList<Span> compact = new ArrayList<>();
        for (Span span : joined) {
            if (span.ipa == null && !compact.isEmpty()
                    && compact.get(compact.size() - 1).ipa == null) {
                Span last = compact.remove(compact.size() - 1);
                compact.add(new Span(last.text + span.text, null));
            } else {
                compact.add(span);
            }
        }
        return new SpeechText(compact);
    }

    String plainText() { return plain; }
    int metadataLength() { return metadata; }
    boolean hasPhonemes() { return metadata > 0; }

    /** Largest valid subset for endpoints which ignore phoneme metadata. */
    String plainSsml() { return bounded("<speak>" + xml(plain) + "</speak>"); }

    /**
     * Length is checked after each span so oversized input fails before the full string is built.
     */
    String ssml() {
        StringBuilder out = new StringBuilder("<speak>");
        for (Span span : spans) {
            if (span.ipa == null) out.append(xml(span.text));
            else out.append("<phoneme alphabet=\"ipa\" ph=\"").append(xml(span.ipa))
                    .append("\">").append(xml(span.text)).append("</phoneme>");
            if (out.length() > MAX_SSML) throw new IllegalArgumentException("Speech markup bound");
        }
        return bounded(out.append("</speak>").toString());
    }

    private static String bounded(String value) {
        if (value.length() > MAX_SSML) throw new IllegalArgumentException("Speech markup bound");
        return value;
    }

    /**
     * The ampersand is replaced first so entities added by the later replacements are not escaped
     * again.
     */
    private static String xml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
