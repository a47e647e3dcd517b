/*
 * Validates, parses and re-encodes the stored scoreboard style string. The string is either a
 * built-in name (club, wsc, heritage, purple or blackgold), a custom1 form with sixteen
 * colon-separated hex colours, or a custom2 form with one 102-digit hex run and an optional base
 * preset. Invalid strings fall back to club. colors and customColors hand out copies. Colours are
 * parsed with full alpha, and encode drops any alpha it is given.
 */
package club.nordalin.snooker;

import java.util.Locale;

/** Scoreboard style selection and palette encoding. Runtime colors are always fully opaque ARGB ints. */
public final class OverlayTheme {
    public static final int COLOR_COUNT = 17;
    /**
     * Sixteen entries, one short of COLOR_COUNT; palette copies entry 8 into slot 16.
     */
    private static final String[] DEFAULT = {
            "060908", "060908", "10613F", "F3F0E9", "F3F0E9", "F3F0E9", "060908", "C7CDC9",
            "060908", "C7CDC9", "C7CDC9", "79AD91", "060908", "C7CDC9", "EFE7D1", "9EABA4"
    };
    private static final String[] WSC = {
            "ECD86E", "F3F4F0", "347F83", "162327", "162327", "F3F5F2", "060908", "C7CDC9",
            "060908", "F3F0E9", "C7CDC9", "162327", "060908", "C7CDC9", "79AD91", "9EABA4"
    };

    /**
     * selected is the active style id. base is the preset that custom colours started from, and it
     * is null when none was stored.
     */
    private final String selected, base;
    private final int[] custom;

    private OverlayTheme(String selected, int[] custom, String base) {
        this.selected = selected;
        this.custom = custom == null ? null : custom.clone();
        this.base = base;
    }

    public static boolean valid(String value) {
        if (value == null) return false;
        if (builtIn(value)) return true;
        if (value.startsWith("custom2:")) {
            // The -1 limit keeps trailing empty fields, so a trailing colon gives an empty fourth
            // part that fails basePreset. The 102 digits are 17 colours × 6.
            String[] p = value.split(":", -1);
            return (p.length == 3 || (p.length == 4 && basePreset(p[3])))
                    && selection(p[1]) && p[2].matches("[0-9a-fA-F]{102}");
        }
        if (!value.startsWith("custom1:")) return false;
        String[] p = value.split(":", -1);
        // custom1 needs exactly 18 parts: the prefix, a selection id and 16 colours.
        if (p.length != 18 || !selection(p[1])) return false;
        for (int index = 2; index < p.length; index++) {
            if (!p[index].matches("[0-9a-fA-F]{6}")) return false;
        }
        return true;
    }

    public static OverlayTheme parse(String value) {
        // Any string that fails validation, including null, becomes the plain club style with no
        // custom colours.
        if (!valid(value)) return new OverlayTheme("club", null, null);
        if (value.startsWith("custom2:")) {
            String[] p = value.split(":");
            int[] values = new int[COLOR_COUNT];
            for (int index = 0; index < COLOR_COUNT; index++) {
                // Example: the slice 10613F becomes 0xff10613f.
                values[index] = 0xff000000
                        | Integer.parseInt(p[2].substring(index * 6, index * 6 + 6), 16);
            }
            return new OverlayTheme(p[1], values, p.length == 4 ? p[3] : null);
        }
        if (!value.startsWith("custom1:")) {
            // heritage, purple and blackgold get club as their base.
            return new OverlayTheme(value, null, "wsc".equals(value) ? "wsc" : "club");
        }
        String[] p = value.split(":");
        int[] values = new int[COLOR_COUNT];
        for (int index = 0; index < 16; index++)
            values[index] = 0xff000000 | Integer.parseInt(p[index + 2], 16);
        // custom1 stores only sixteen colours, so slot 16 is filled from slot 8, the same as in
        // the presets.
        values[16] = values[8];
        return new OverlayTheme(p[1], values, null);
    }

    public String selected() { return selected; }

    public String basePreset() { return base == null ? "club" : base; }

    public boolean hasCustom() { return custom != null; }

    /**
     * Without stored custom colours, this returns the resolved palette of the current selection.
     */
    public int[] customColors() { return custom == null ? colors() : custom.clone(); }

    public int[] colors() {
        // A custom selection with no stored colours falls through to the club palette.
        if ("custom".equals(selected) && custom != null) return custom.clone();
        int[] result = palette("wsc".equals(selected) ? WSC : DEFAULT);
        // These three built-ins reuse the club palette with slots 0, 1, 2 and 5 replaced.
        if ("heritage".equals(selected)) {
            result[0] = 0xff10233e; result[1] = 0xff204976; result[2] = 0xffbdad70;
            result[5] = 0xff161a17;
        } else if ("purple".equals(selected)) {
            result[0] = 0xff24163f; result[1] = 0xff433158; result[2] = 0xffa17d9d;
            result[5] = 0xff161a17;
        } else if ("blackgold".equals(selected)) {
            result[0] = 0xff111312; result[1] = 0xff292b25; result[2] = 0xffb09b68;
            result[5] = 0xff161a17;
        }
        return result;
    }

    public String withSelection(String id) {
        if (!selection(id)) throw new IllegalArgumentException("Unknown scoreboard style");
        // Existing custom colours and base are kept when switching, so choosing club or wsc
        // afterwards still records them in a custom2 string.
        if (custom != null) return encode(id, custom, base);
        // Switching to custom for the first time seeds it with the current palette and base. Any
        // other id with no custom colours stays a bare name.
        return "custom".equals(id) ? encode(id, colors(), basePreset()) : id;
    }

    public static String encode(int[] colors) { return encode("custom", colors); }

    public static String encode(String id, int[] colors) { return encode(id, colors, "club"); }

    public static String encode(String id, int[] colors, String base) {
        if (!selection(id) || colors == null || colors.length != COLOR_COUNT)
            throw new IllegalArgumentException("Invalid scoreboard palette");
        if (base != null && !basePreset(base))
            throw new IllegalArgumentException("Invalid scoreboard base style");
        StringBuilder builder = new StringBuilder("custom2:").append(id).append(':');
        for (int color : colors)
            builder.append(String.format(Locale.ROOT, "%06x", color & 0x00ffffff));
        if (base != null) builder.append(':').append(base);
        return builder.toString();
    }

    private static int[] palette(String[] source) {
        int[] values = new int[COLOR_COUNT];
        for (int index = 0; index < source.length; index++)
            values[index] = 0xff000000 | Integer.parseInt(source[index], 16);
        values[16] = values[8];
        return values;
    }

    private static boolean selection(String id) {
        return "club".equals(id) || "wsc".equals(id) || "custom".equals(id);
    }

    private static boolean basePreset(String base) {
        return "club".equals(base) || "wsc".equals(base);
    }

    private static boolean builtIn(String id) {
        return "club".equals(id) || "wsc".equals(id) || "heritage".equals(id)
                || "purple".equals(id) || "blackgold".equals(id);
    }
}
