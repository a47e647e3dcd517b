/*
 * Turns raw signed-in device data into display text: a readable model name, a sort rank with its
 * matching status label, a role label, and dated strings in the UK locale.
 */
package club.nordalin.snooker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Display rules for signed-in devices. */
final class DevicePresentation {
    /** Turns opaque manufacturer model codes into names an operator can recognise quickly. */
    static String name(String rawModel) {
        String raw = rawModel == null ? "" : rawModel.trim();
        String model = raw.toUpperCase(Locale.ROOT);
        // Input is uppercased first, so matching ignores case. This code must stand alone, bounded
        // by the ends of the string or by non-alphanumerics, so a longer code that contains it
        // does not match. The other checks use plain substring matches.
        if (model.matches(".*(?:^|[^A-Z0-9])2410FPCC5G(?:$|[^A-Z0-9]).*")) return "POCO C75";
        if (model.contains("SM-S911")) return "Samsung Galaxy S23";
        if (model.contains("SM-S916")) return "Samsung Galaxy S23+";
        if (model.contains("SM-S918")) return "Samsung Galaxy S23 Ultra";
        if (model.contains("SM-X210") || model.contains("SM-X216")) return "Samsung Galaxy Tab A9+";
        if (model.contains("SM-X110") || model.contains("SM-X115")) return "Samsung Galaxy Tab A9";
        if (model.contains("SM-S921")) return "Samsung Galaxy S24";
        if (model.contains("SM-S926")) return "Samsung Galaxy S24+";
        if (model.contains("SM-S928")) return "Samsung Galaxy S24 Ultra";
        // These run after the known models. Blank input and test or emulator-style strings
        // collapse to a generic label. Any other model is returned trimmed, in its original case.
        if (raw.isEmpty() || model.contains("VERIFICATION") || model.contains("RESTORE")
                || model.contains("QA-") || model.contains("QA_")
                || model.contains("EMULATOR") || model.contains("SDK_GPHONE")) return "Android device";
        return raw;
    }

    /** Sort rank of a device; lower numbers sort first. */
    static int rank(boolean currentSession, int activeSessions, long lastSeen, long now) {
        if (currentSession) return 0;
        // Zero active sessions counts as signed out, even if the device was seen recently.
        if (activeSessions == 0) return 3;
        // Online means seen within the last 120 000 ms and not in the future. Example: now 1 000
        // 000 and lastSeen 900 000 differ by 100 000, so the rank is 1. A lastSeen of 0 or below
        // ranks 2.
        if (lastSeen > 0 && lastSeen <= now && now - lastSeen <= 120_000L) return 1;
        return 2;
    }

    static String status(boolean currentSession, int activeSessions, long lastSeen, long now) {
        // The label is picked by rank, so the array order must match ranks 0 to 3.
        return new String[] { "THIS DEVICE", "ONLINE", "OFFLINE", "SIGNED OUT" }
                [rank(currentSession, activeSessions, lastSeen, now)];
    }

    static String date(String label, long when) {
        // A non-positive time gives an empty string.
        return when <= 0 ? "" : label + " · "
                + new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.UK).format(new Date(when));
    }

    /** Label for the device's scoring role. */
    static String role(String capability) {
        if ("MASTER".equals(capability)) return "SCORING DEVICE";
        if ("REFEREE".equals(capability)) return "REFEREE REMOTE";
        if ("MARKER".equals(capability)) return "MARKER REMOTE";
        return "";
    }

    /** Role label followed by the last-contact time, if any. */
    static String lastContact(String capability, long when) {
        String role = role(capability);
        // Without a time only the role is returned, which may be empty. An empty role is left out
        // of the dated form.
        if (when <= 0) return role;
        return "LAST CONTACT · " + (role.isEmpty() ? "" : role + " · ")
                + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.UK).format(new Date(when));
    }
}
