/*
 * Formats player names for display and checks that a set of participants has no two names sharing
 * a PlayerStats key.
 */
package club.nordalin.snooker;

import java.text.Normalizer;
import java.util.HashSet;

public final class PlayerLabels {
  private PlayerLabels() {}

  /** Trims, collapses whitespace and applies NFC. The text is never transliterated or case-folded. */
  public static String display(String name) {
    return Normalizer.normalize((name == null ? "" : name.trim().replaceAll("\\s+", " ")), Normalizer.Form.NFC);
  }

  public static String key(String name) { return PlayerStats.key(name); }

  public static boolean distinct(String... participants) {
    HashSet<String> keys = new HashSet<>();
    if (participants != null) for (String participant : participants) {
      String k = key(participant);
      // Empty keys are skipped, so blank names are never counted as duplicates.
      if (!k.isEmpty() && !keys.add(k)) return false;
    }
    return true;
  }
}
