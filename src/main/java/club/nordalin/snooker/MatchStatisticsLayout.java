/*
 * Static helpers that pick the pages and success rows MatchStatisticsView shows and size its
 * compact rows and text. pages and successMetrics choose fixed lists from the archive, shoot-out
 * and additional-pages flags. retainedPage maps the selected tab onto a rebuilt page list by
 * title, and successTitle labels each metric through a title table. The sizing helpers only clamp
 * integer arithmetic.
 */
package club.nordalin.snooker;

/** Page lists, success rows and compact sizing for MatchStatisticsView. */
public final class MatchStatisticsLayout {
    private MatchStatisticsLayout() { }

    /** Titles indexed by MarkerStatisticsSelection.POT through SPLIT, in the order of its rows. */
    private static final String[] SUCCESS_TITLES = {"POT SUCCESS", "SAFETY SUCCESS",
            "LONG POT SUCCESS", "REST SUCCESS", "BREAK-OFF SUCCESS", "TOTAL SUCCESS",
            "SPLIT SUCCESS"};

    /**
     * Imported archives get a break summary and their frame list. A shoot-out keeps its
     * statistics on one SUCCESS page. Additional pages add EXTRA before the timing page, or
     * after the shoot-out page.
     */
    public static String[] pages(boolean externalArchive, boolean shootOut,
            boolean additionalPages) {
        // An imported archive takes precedence, and the shoot-out and additional-pages flags are
        // then ignored.
        if (externalArchive) return new String[] {"BREAK PROFILE", "FRAMES"};
        // A shoot-out has no break profile, points, balls, timing or frames pages.
        if (shootOut) return additionalPages ? new String[] {"SUCCESS", "EXTRA"}
                : new String[] {"SUCCESS"};
        // EXTRA sits between BALLS and PLAYER TIMING, so toggling additional pages shifts PLAYER
        // TIMING and FRAMES by one index; retainedPage follows them by title.
        return additionalPages
                ? new String[] {"SUCCESS", "BREAK PROFILE", "POINTS", "BALLS", "EXTRA",
                        "PLAYER TIMING", "FRAMES"}
                : new String[] {"SUCCESS", "BREAK PROFILE", "POINTS", "BALLS",
                        "PLAYER TIMING", "FRAMES"};
    }

    /**
     * The old title's index in the new list. A title that is gone keeps the old index, which may
     * now be past the end; the caller then moves to the last page.
     */
    public static int retainedPage(String oldTitle, String[] pages, int tab) {
        // Exact title match, first hit wins. Example: on the shoot-out list SUCCESS, EXTRA with
        // tab 1 on EXTRA, turning additional pages off leaves only SUCCESS; EXTRA is not found and
        // 1 is returned, past the end.
        for (int index = 0; index < pages.length; index++)
            if (pages[index].equals(oldTitle)) return index;
        return tab;
    }

    /**
     * Pot, safety, break-off and total have local values; additional pages add the observed long
     * pot, rest and split rows. Shoot-out totals leave break-offs out, so its page has no
     * break-off row. Escapes appear on the EXTRA page instead.
     */
    public static int[] successMetrics(boolean additionalPages, boolean shootOut) {
        // With additional pages the order is pot, long, rest, safety, then break-off outside
        // shoot-outs, then split, with total last.
        if (additionalPages) return shootOut
                ? new int[] {MarkerStatisticsSelection.POT, MarkerStatisticsSelection.LONG,
                        MarkerStatisticsSelection.REST, MarkerStatisticsSelection.SAFETY,
                        MarkerStatisticsSelection.SPLIT, MarkerStatisticsSelection.TOTAL}
                : new int[] {MarkerStatisticsSelection.POT, MarkerStatisticsSelection.LONG,
                        MarkerStatisticsSelection.REST, MarkerStatisticsSelection.SAFETY,
                        MarkerStatisticsSelection.BREAK_OFF, MarkerStatisticsSelection.SPLIT,
                        MarkerStatisticsSelection.TOTAL};
        // Without additional pages only the rows with local values remain, and TOTAL is always
        // last.
        return shootOut
                ? new int[] {MarkerStatisticsSelection.POT, MarkerStatisticsSelection.SAFETY,
                        MarkerStatisticsSelection.TOTAL}
                : new int[] {MarkerStatisticsSelection.POT, MarkerStatisticsSelection.SAFETY,
                        MarkerStatisticsSelection.BREAK_OFF, MarkerStatisticsSelection.TOTAL};
    }

    /**
     * Indexes the table by the metric's value, so a metric outside the table's range throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String successTitle(int metric) { return SUCCESS_TITLES[metric]; }

    /**
     * Rows share what the overhead leaves, each losing its divider margin, never above maxRow
     * and at least 1px. Example: 400px, 40px overhead, 9 rows, 1px dividers give 39px.
     */
    public static int compactRowHeight(int available, int overhead, int rows, int divider,
            int maxRow) {
        // Integer division rounds down. rows must be positive, because zero throws
        // ArithmeticException. When overhead and dividers exceed the space, as with 30px available
        // and 40px overhead, the negative share is raised to 1.
        return Math.max(1, Math.min(maxRow, (available - overhead - rows * divider) / rows));
    }

    /** Autosize needs a maximum above its minimum, so a scaled size at or below it gives min + 1. */
    public static int compactMaximumTextSize(int min, int scaled) {
        // Example: min 12 with scaled 10 or 12 gives 13, while scaled 18 stays 18.
        return Math.max(min + 1, scaled);
    }
}
