/*
 * Holds an immutable map from player names to IPA strings, loaded once from a JSON stream, and
 * turns a known name into SpeechText for the referee voice. loadOrEmpty reads the stream and
 * checks every entry, falling back to the shared empty instance on any problem. speech looks the
 * name up and chooses the spelling placed inside the phoneme markup.
 */
package club.nordalin.snooker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * Bundled IPA pronunciations of player names. The asset is one JSON object mapping a name, spelt
 * exactly as entered, to its IPA string, e.g. {"Ding Junhui": "tɪŋ tɕyn xweɪ"}.
 */
final class NamePronunciationDictionary {
    /**
     * Shared instance returned by empty and by every failed load.
     */
    private static final NamePronunciationDictionary EMPTY =
            new NamePronunciationDictionary(Collections.emptyMap());

    /**
     * Keys are exact and case-sensitive; lookups do no trimming or normalising.
     */
    private final Map<String, String> names;

    private NamePronunciationDictionary(Map<String, String> names) {
        this.names = names;
    }

    static NamePronunciationDictionary empty() {
        return EMPTY;
    }

    /**
     * A null stream, unreadable bytes, bad JSON or any entry without a non-blank name and IPA
     * string gives the empty dictionary; nothing is thrown.
     */
    static NamePronunciationDictionary loadOrEmpty(InputStream input) {
        if (input == null) return EMPTY;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) raw.write(buffer, 0, count);
            JSONObject json = new JSONObject(new String(raw.toByteArray(), StandardCharsets.UTF_8));
            HashMap<String, String> names = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String name = keys.next();
                Object ipa = json.get(name);
                // A single bad entry rejects the whole file rather than being skipped.
                if (name.trim().isEmpty() || !(ipa instanceof String)
                        || ((String) ipa).trim().isEmpty()) return EMPTY;
                names.put(name, (String) ipa);
            }
            return new NamePronunciationDictionary(Collections.unmodifiableMap(names));
        } catch (Exception ignored) {
            return EMPTY;
        }
    }

    /**
     * Null for a name not in the dictionary. The text inside the phoneme markup is what engines
     * that ignore phonemes read, so a non-English name is romanized first; if romanizing fails it
     * keeps its own spelling.
     */
    SpeechText speech(String name, Function<String, String> romanizer) {
        // A null name counts as unknown and is not passed to the map.
        String ipa = name == null ? null : names.get(name);
        if (ipa == null) return null;
        String text = name;
        // Only a name whose detected language is not "en" is romanized; the IPA string is used
        // unchanged either way.
        if (!"en".equals(RefereeSpeech.languageOf(name))) {
            String romanized = romanizer.apply(name);
            if (romanized != null && !romanized.trim().isEmpty()) text = romanized;
        }
        return SpeechText.ipa(RefereeSpeech.spokenName(text), ipa);
    }
}
