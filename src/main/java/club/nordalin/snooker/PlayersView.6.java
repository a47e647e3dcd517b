package club.nordalin.snooker;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Locale;

/** Recorded-history player statistics, profiles and head-to-head comparison. */
public final class PlayersView extends LinearLayout {

    private LinearLayout body;
    /**
     * Selects the three-column comparison layout in stat instead of the two-column profile layout.
     */
    private boolean comparing;

    private void deciderSummary(LinearLayout panel, PlayerStats.Totals totals) {
        resultBalance(panel, deciderRate(totals),
                observed(totals.decidingKnownMatches, totals.decidingWon),
                observed(totals.decidingKnownMatches, totals.decidingLost),
                27, 0, "Deciding frames");
    }

    private void breakSummary(LinearLayout panel, PlayerStats.Totals totals) {
        LinearLayout row = MatchArchiveView.row(getContext());
        row.setBaselineAligned(false);
        row.setTag("player-break-counts");
        row.setPadding(0, 0, 0, unit(4));
        for (int thresholdIndex = 0; thresholdIndex < 3; thresholdIndex++) {
            int threshold = thresholdIndex == 0 ? 30 : thresholdIndex == 1 ? 50 : 100;
            // Dividers go only between columns, so three thresholds give two dividers.
            if (thresholdIndex != 0) {
                View divider = new View(getContext());
                divider.setBackgroundColor(0xff38423e);
                row.addView(divider, new LinearLayout.LayoutParams(MatchArchiveView.dp(getContext(), 1), LinearLayout.LayoutParams.MATCH_PARENT));
            }
            LinearLayout column = MatchArchiveView.column(getContext());
            column.setTag("player-break-count:" + threshold);
            TextView label = statText(threshold + "+", 10, 0xffaebbb2, true);
            TextView value = statText(breakCount(totals, threshold), 18, 0xffefe7d1, false);
            label.setSingleLine(true);
            value.setSingleLine(true);
            label.setHorizontallyScrolling(false);
            value.setHorizontallyScrolling(false);
            label.setBackgroundColor(0xff070909);
            column.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit(18)));
            column.addView(value, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit(32)));
            row.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        // 54 units = 18 label + 32 value + 4 bottom padding.
        panel.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit(54)));
    }

    private void profileBreaksAndSuccess(PlayerStats.Totals totals) {
        LinearLayout content = MatchArchiveView.row(getContext());
        content.setBaselineAligned(false);
        content.setTag("player-profile-detail-columns");
        LinearLayout breaks = MatchArchiveView.column(getContext());
        LinearLayout success = MatchArchiveView.column(getContext());
        breaks.setTag("player-break-profile-card");
        success.setTag("player-success-card");
        breaks.addView(profileSection("BREAK PROFILE"));
        success.addView(profileSection("SUCCESS"));
        // Recorded before any rows are appended, then reused for the success card. The first move
        // empties body back to this count, so the success rows start at the same index.
        int firstMovedRow = body.getChildCount();
        stat("HIGHEST BREAK", observed(totals.highestKnownMatches, totals.highestBreak), null);
        for (int threshold : new int[] { 30, 50, 100 }) breakDetails(threshold, totals, null);
        stat("AVERAGE BREAK", averageBreak(totals), null);
        moveProfileRows(breaks, firstMovedRow, false);

        success("POT SUCCESS", totals, null, 0);
        success("SAFETY SUCCESS", totals, null, 1);
        success("BREAK-OFF SUCCESS", totals, null, 2);
        success("TOTAL SUCCESS", totals, null, 3);
        success("BLUE BALL SHOOT-OUT", totals, null, 4);
        moveProfileRows(success, firstMovedRow, true);

        content.addView(breaks, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        LinearLayout.LayoutParams successParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        successParams.leftMargin = unit(10);
        content.addView(success, successParams);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, unit(232));
        params.topMargin = unit(3);
        params.bottomMargin = unit(4);
        body.addView(content, params);
        // Added after the two-column card so the respotted row sits directly below it in body.
        respottedBlacks(totals, null);
    }

    private void respottedBlacks(PlayerStats.Totals first, PlayerStats.Totals second) {
        // The row is left out entirely when no side has any respotted-black wins or losses. A null
        // second means a single-player profile.
        if (first.respottedBlackWins + first.respottedBlackLosses == 0
                && (second == null || second.respottedBlackWins + second.respottedBlackLosses == 0)) return;
        LinearLayout row = stat("RESPOTTED BLACKS",
                observed(first.respottedBlackKnownMatches, first.respottedBlackWins),
                second == null ? null : observed(second.respottedBlackKnownMatches, second.respottedBlackWins));
        row.setTag("player-respotted-blacks");
        row.setContentDescription("Confirmed re-spotted black wins from recorded match history");
    }

    // Moves the stat rows appended to body from firstMovedRow onwards into the target card.
    private void moveProfileRows(LinearLayout target, int firstMovedRow, boolean success) {
        // Always reads index firstMovedRow, because each removal shifts the next appended row down
        // into that slot. The loop ends when body is back to the size it had before the rows were
        // appended.
        while (body.getChildCount() > firstMovedRow) {
            // Each moved row must be a LinearLayout whose child 0 is a TextView label and whose
            // child 1 is the value. This is the non-comparing layout from stat.
            LinearLayout row = (LinearLayout) body.getChildAt(firstMovedRow);
            body.removeViewAt(firstMovedRow);
            TextView label = (TextView) row.getChildAt(0);
            label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            label.setPadding(unit(12), unit(2), unit(6), unit(2));
            label.setMaxLines(success ? 2 : 1);
            label.setHorizontallyScrolling(false);
            label.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, success ? 2.15f : 1.4f));
            View value = row.getChildAt(1);
            value.setPadding(unit(6), unit(2), unit(6), unit(2));
            value.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            // Height 0 with weight 1 makes the moved rows share the card's height equally instead
            // of keeping their own 44-unit height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            params.topMargin = MatchArchiveView.dp(getContext(), 1);
            target.addView(row, params);
        }
    }

    private void resultSubheading(LinearLayout panel, String title, int heightDp) {
        TextView view = statText(title, 11, 0xffaebbb2, true);
        view.setTag("player-result-subheading:" + title);
        view.setBackground(MatchArchiveView.surface(getContext(), 0xff070909, 0xff38423e));
        view.setSingleLine(true);
        panel.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, unit(heightDp)));
    }

    /**
     * The heading is fixed at 24 units. The returned column takes the panel's remaining height and
     * centres its content vertically.
     */
    private LinearLayout resultSection(LinearLayout panel, String title) {
        resultSubheading(panel, title, 24);
        LinearLayout column = MatchArchiveView.column(getContext());
        column.setTag("player-result-section:" + title);
        column.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(column, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return column;
    }

    private void resultNumbers(LinearLayout panel, String[] values, String[] labels) {
        resultNumbers(panel, values, labels, 44);
    }

    private void resultNumbers(
            LinearLayout panel, String[] values, String[] labels, int heightDp) {
        // Taller rows get an 18-unit label; shorter ones get 14. The value takes the rest, e.g. 44
        // gives 26 + 18.
        int labelHeight = heightDp >= 40 ? 18 : 14;
        int valueHeight = heightDp - labelHeight;
        // Summing the two converted heights keeps the row exactly as tall as its cell children,
        // even where unit rounds each part.
        int rowHeight = unit(valueHeight) + unit(labelHeight);
        LinearLayout row = MatchArchiveView.row(getContext());
        row.setBaselineAligned(false);
        for (int index = 0; index < values.length; index++) {
            LinearLayout cell = MatchArchiveView.column(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.addView(statText(values[index], heightDp >= 40 ? 20 : 17, 0xffefe7d1, false),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit(valueHeight)));
            cell.addView(statText(labels[index], 10, 0xffaebbb2, false),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unit(labelHeight)));
            row.addView(cell, new LinearLayout.LayoutParams(0, rowHeight, 1));
        }
        panel.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
    }

    private void comparisonResults(PlayerStats.Totals first, PlayerStats.Totals second,
                                   PlayerStats.HeadToHead head) {
        // A non-null head means a head-to-head view. It selects the "CHANCES" labels and the h2h-
        // keys.
        boolean meetings = head != null;
        for (int index = 0; index < 3; index++) {
            String label = index == 0 ? (meetings ? "MATCH CHANCES" : "MATCH")
                    : index == 1 ? (meetings ? "FRAME CHANCES" : "FRAME")
                    : (meetings ? "DECIDER CHANCES" : "DECIDER");
            String key = (meetings ? "h2h-" : "profile-")
                    + (index == 0 ? "matches" : index == 1 ? "frames" : "deciders");
            LinearLayout row = stat(label,
                    resultRate(first, index),
                    resultRate(second, index));
            comparisonResultRow(row, resultRate(first, index), resultRate(second, index));
            // Details exist only if either side has any decided match, frame or decider in the
            // row's category.
            boolean hasDetails = index == 0 ? first.decided() > 0 || second.decided() > 0
                    : index == 1 ? first.framesWon + first.framesLost + second.framesWon + second.framesLost > 0
                    : first.decidingWon + first.decidingLost + second.decidingWon + second.decidingLost > 0;
            FrameLayout disclosure = expandControls(row, label, key, hasDetails, hasDetails);
            // Details are only built when expandControls returns a disclosure.
            if (disclosure != null) {
                LinearLayout results = MatchArchiveView.column(getContext());
                results.setBackgroundColor(0xff070909);
                // In a head-to-head view the match disclosure shows the most common score instead
                // of per-side counts.
                if (meetings && index == 0) results.addView(commonScore(
                        head.mostCommonScore(), head.commonScoreCount(), head.commonScoreWinner()),
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                else {
                    LinearLayout details = MatchArchiveView.row(getContext());
                    details.setBaselineAligned(false);
                    details.setGravity(Gravity.CENTER);
                    for (int side = 0; side < 2; side++) {
                        PlayerStats.Totals totals = side == 0 ? first : second;
                        LinearLayout cell = MatchArchiveView.column(getContext());
                        if (meetings) {
                            PlayerStats.Totals opponent = side == 0 ? second : first;
                            long won = index == 1 ? totals.framesWon : totals.decidingWon;
                            long otherWon = index == 1 ? opponent.framesWon : opponent.decidingWon;
                            // Deciding frames are only coloured when both sides have known decider
                            // data; frames are always compared. Equal counts stay neutral.
                            boolean compareFrames = index == 1 || totals.decidingKnownMatches > 0
                                    && opponent.decidingKnownMatches > 0;
                            int color = compareFrames && won != otherWon
                                    ? won > otherWon ? 0xff77bb91 : 0xffc7464a : 0xffefe7d1;
                            TextView value = statText(index == 1
                                    ? n(totals.framesWon)
                                    : observed(totals.decidingKnownMatches, totals.decidingWon),
                                    23, color, true);
                            value.setSingleLine(true);
                            value.setContentDescription((index == 1
                                    ? "Frames won"
                                    : "Deciding frames won") + ": " + value.getText());
                            cell.addView(value, new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, unit(40)));
                        } else {
                            long won = index == 0 ? totals.wins
                                    : index == 1 ? totals.framesWon : totals.decidingWon;
                            long lost = index == 0 ? totals.losses
                                    : index == 1 ? totals.framesLost : totals.decidingLost;
                            resultScore(cell, won, lost, 40,
                                    index == 0 ? "Matches won and lost. "
                                            + totals.draws + " draws"
                                    : index == 1 ? "Frames won and lost"
                                    : "Deciding frames won and lost");
                            // Match rows stay uncoloured. For frames and deciders with different
                            // totals, the won figure turns green and the lost figure red. This
                            // relies on resultScore's layout: a row at child 0 whose children 0
                            // and 2 are FrameLayouts, each wrapping a TextView.
                            if (index > 0 && won != lost) {
                                LinearLayout score = (LinearLayout) cell.getChildAt(0);
                                ((TextView) ((FrameLayout) score.getChildAt(0)).getChildAt(0))
                                        .setTextColor(0xff77bb91);
                                ((TextView) ((FrameLayout) score.getChildAt(2)).getChildAt(0))
                                        .setTextColor(0xffc7464a);
                            }
                        }
                        details.addView(cell, new LinearLayout.LayoutParams(
                                0, meetings ? unit(40) : unit(27) + unit(17), 1));
                        if (side == 0) {
                            // The 184-unit separator keeps the two side cells aligned with the
                            // value columns of the stat rows above. It is hidden from
                            // accessibility because it only carries a dash.
                            TextView separator = statText(
                                    meetings ? "\u2013" : "", 16, 0xffaebbb2, false);
                            separator.setTag("player-comparison-detail-separator");
                            separator.setImportantForAccessibility(
                                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            details.addView(separator, new LinearLayout.LayoutParams(
                                    unit(184), unit(40)));
                        }
                    }
                    // Height is at least 48 units; the plain cells need 27 + 17 = 44.
                    results.addView(details, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            Math.max(unit(48), unit(27) + unit(17))));
                }
                bindDisclosure(disclosure, results, "player-statistics-details:" + key, label, key);
            }
        }
    }

    private void averageFramePoints(PlayerStats.Totals first, PlayerStats.Totals second) {
        LinearLayout row = stat("AVG. FRAME POINTS", framePoints(first), framePoints(second));
        comparisonResultRow(row, framePoints(first), framePoints(second));
        row.setContentDescription("Average frame points from completed frames with recorded scores. "
                + "Left: " + first.knownFramePoints + " points in " + first.knownPointFrames
                + " frames. Right: " + second.knownFramePoints + " points in "
                + second.knownPointFrames + " frames. Unavailable scores are excluded.");
    }

    private void comparisonResultRow(LinearLayout row, String first, String second) {
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) row.getLayoutParams();
        params.height = unit(46);
        params.bottomMargin = unit(3);
        row.setLayoutParams(params);
        TextView label = (TextView) row.getChildAt(1);
        label.setSingleLine(true);
        label.setHorizontallyScrolling(false);
        label.setPadding(0, 0, 0, 0);
        // The label autosizes between 10 and 13 sp, as scaled by LandscapeMetrics, inside a fixed
        // 184-unit column. That width matches the comparison separator, so labels and separators
        // line up down the panel.
        label.setAutoSizeTextTypeUniformWithConfiguration(LandscapeMetrics.from(getContext()).setup(10),
                LandscapeMetrics.from(getContext()).setup(13), 1, TypedValue.COMPLEX_UNIT_SP);
        label.setLayoutParams(new LinearLayout.LayoutParams(unit(184),
                LinearLayout.LayoutParams.MATCH_PARENT));
        // Expects a row built by stat while comparing is set: value, label, value. The right value
        // goes first so that index 0 still points at the left value when it is removed; removing
        // index 0 first would shift the right value to index 1.
        row.removeViewAt(2);
        row.addView(statText(second, 22, 0xffefe7d1, true), new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        row.removeViewAt(0);
        row.addView(statText(first, 22, 0xffefe7d1, true), 0, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }

    private void withoutReply(PlayerStats.HeadToHead head) {
        PlayerStats.WinningRuns runs = head.winningRuns;
        for (int index = 0; index < 2; index++) {
            String label = index == 0 ? "MATCHES IN A ROW"
                    : "FRAMES IN A ROW";
            // Index 0 of each run is the left player and 1 is the right.
            String first = index == 0 ? runs.matchRun(0) : runs.frameRun(0);
            String second = index == 0 ? runs.matchRun(1) : runs.frameRun(1);
            LinearLayout row = stat(label, first, second);
            comparisonResultRow(row, first, second);
            row.setContentDescription(label + ". Maximum consecutive wins in mutual "
                    + "finished matches within the selected period. Left: " + first
                    + ". Right: " + second
                    + ". A range means the recorded dates or frame order do not determine "
                    + "one exact maximum. A dash means the observation is unavailable.");
        }
    }

    private static String framePoints(PlayerStats.Totals totals) {
        double value = totals.averageFramePoints();
        // A negative average means no completed frames with recorded scores, and is shown as a
        // dash.
        return value < 0 ? "—"
                : String.format(Locale.ENGLISH, "%.1f", value);
    }

    /**
     * Shows a dash when the recorded break count for this threshold is unavailable.
     */
    private static String breakCount(PlayerStats.Totals totals, int threshold) {
        return totals.recordedBreakCountAvailable(threshold)
                ? n(totals.recordedBreakCount(threshold))
                : "—";
    }

    private static String resultCount(PlayerStats.Totals totals, int index) {
        if (index == 0) return n(totals.finished);
        if (index == 1) return n(totals.framesWon + totals.framesLost);
        // With no known decider data the count shows a dash instead of zero. Frame and match
        // counts have no such guard.
        return totals.decidingKnownMatches == 0 ? "—"
                : n(totals.decidingWon + totals.decidingLost);
    }

    /**
     * Index 0 is matches, 1 frames, 2 deciders, the same order comparisonResults walks through.
     */
    private static String resultRate(PlayerStats.Totals totals, int index) {
        return index == 0 ? rate(totals)
                : index == 1 ? frameRate(totals) : deciderRate(totals);
    }

    private TextView statText(String text, int baseSp, int color, boolean bold) {
        // Every "≈ " and "~ " is removed from the text, not only a leading one.
        TextView view = opticalText(getContext(), text.replace("\u2248 ", "").replace("~ ", ""),
                LandscapeMetrics.from(getContext()).setup(baseSp), color, bold);
        view.setGravity(Gravity.CENTER);
        view.setMaxLines(2);
        view.setHorizontallyScrolling(false);
        // The autosize maximum is kept at 2 or more and the minimum strictly below it, and never
        // under 1. For example, if setup returns 8 for the base size and 10 for 10 sp, the range
        // becomes 7 to 8.
        int fixedSize = Math.max(2, LandscapeMetrics.from(getContext()).setup(baseSp));
        view.setAutoSizeTextTypeUniformWithConfiguration(
                Math.max(1, Math.min(LandscapeMetrics.from(getContext()).setup(10),
                        fixedSize - 1)),
                fixedSize, 1, TypedValue.COMPLEX_UNIT_SP);
        view.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_SIMPLE);
        return view;
    }

    /**
     * Appends the row to body and returns it for callers to adjust. When comparing, the layout is
     * left value, a 184-unit label, then right value, and a null second shows a dash. Otherwise
     * the label and the first value split the row equally and second is ignored.
     */
    private LinearLayout stat(String label, String first, String second) {
        Context context = getContext();
        LinearLayout row = MatchArchiveView.row(context);
        row.setTag("player-statistics-row:" + label);
        row.setBaselineAligned(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(0xff141918);
        TextView labelView = statText(label, 13, 0xffaebbb2, comparing);
        labelView.setMaxLines(1);
        labelView.setPadding(unit(8), comparing ? 0 : unit(2), unit(8), comparing ? 0 : unit(2));
        if (comparing) {
            row.addView(statText(first, 22, 0xffefe7d1, true),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            row.addView(labelView, new LinearLayout.LayoutParams(unit(184), LinearLayout.LayoutParams.MATCH_PARENT));
            row.addView(statText(second == null ? "—" : second, 22, 0xffefe7d1, true),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        } else {
            labelView.setGravity(Gravity.CENTER);
            labelView.setPadding(unit(20), unit(2), unit(20), unit(2));
            row.addView(labelView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            TextView value = statText(first, 21, 0xffefe7d1, false);
            value.setGravity(Gravity.CENTER);
            value.setPadding(unit(20), 0, unit(20), 0);
            row.addView(value, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        // Comparison rows are 46 units tall with a 3-unit gap; profile rows are 44 tall with a 1
        // dp gap.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, unit(comparing ? 46 : 44));
        params.bottomMargin = comparing ? unit(3) : MatchArchiveView.dp(context, 1);
        body.addView(row, params);
        return row;
    }

}
