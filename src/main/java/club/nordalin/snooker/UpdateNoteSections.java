/*
 * Sorts release note lines into categories. Each note is split into lines, and blank lines and
 * lines with Cyrillic characters are dropped. The current category changes when an upper-case
 * title line with English text below it appears, or when a line starts with a short "Label:"
 * prefix. Lines go into a LinkedHashMap, so categories keep the order in which they first appear.
 * A category used in several notes collects all of their lines.
 */
package club.nordalin.snooker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Groups the English lines of signed release notes into categories. */
final class UpdateNoteSections {
    static Map<String, List<String>> group(List<String> notes) {
        LinkedHashMap<String, List<String>> grouped = new LinkedHashMap<>();
        for (String sourceNotes : notes) {
            // Resets for each note, so lines before any title or label go under the empty
            // category.
            String category = "";
            String[] lines = sourceNotes.split("\\r?\\n");
            for (int index = 0; index < lines.length; index++) {
                String line = lines[index].trim();
                if (line.isEmpty() || hasCyrillic(line)) continue;
                // A title counts only if a later English non-title line exists; for example
                // "FIXES", a blank line and then "Faster sync" files "Faster sync" under FIXES.
                if (sectionTitle(line) && hasEnglishBody(lines, index + 1)) {
                    category = line;
                    continue;
                }
                int separator = line.indexOf(':');
                if (separator > 0 && separator <= 48 &&
                        !line.substring(separator + 1).startsWith("//") &&
                        line.substring(0, separator).matches("[A-Za-z][A-Za-z0-9 /&(),.\\-]*")) {
                    category = line.substring(0, separator).trim().toUpperCase(Locale.ROOT);
                    line = line.substring(separator + 1).trim();
                }
                // A line that is only a label, such as "Fixes:", changes the category but adds no
                // item.
                if (!line.isEmpty())
                    grouped.computeIfAbsent(category, ignored -> new ArrayList<>()).add(line);
            }
        }
        return grouped;
    }

    /**
     * A title is at most 64 characters, starts with a capital, uses only capitals, digits, spaces
     * and "/&(),-", and has at least two capitals, so "UI" qualifies and "A" does not.
     */
    private static boolean sectionTitle(String line) {
        return line.length() <= 64 && line.matches("[A-Z][A-Z0-9 /&(),\\-]*") &&
                line.matches(".*[A-Z].*[A-Z].*");
    }

    private static boolean hasEnglishBody(String[] lines, int start) {
        // Scans to the end of the note, not just the next line.
        for (int index = start; index < lines.length; index++) {
            String line = lines[index].trim();
            if (!line.isEmpty() && !hasCyrillic(line) && !sectionTitle(line)) return true;
        }
        return false;
    }

    private static boolean hasCyrillic(String text) {
        for (int index = 0; index < text.length(); index++)
            if (text.charAt(index) >= 0x0400 && text.charAt(index) <= 0x052F) return true;
        return false;
    }
}
