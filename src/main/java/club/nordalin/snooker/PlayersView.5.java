package club.nordalin.snooker;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public final class PlayersView extends LinearLayout {
    private static final String[] PROFILE_PAGES =
            {"RESULTS", "BREAK PROFILE & SUCCESS"};
    private static final String[] COMPARE_PAGES =
            {"HEAD-TO-HEAD", "WIN & SUCCESS", "BREAK PROFILE"};

    private PlayerStats.Book book;
    private PlayerStats.Book periodSource;
    private LibraryViewport restoredStatisticsViewport;
    private String profileKey;
    private String first;
    private String second;
    private boolean comparing;
    private LinearLayout body;
    private ScrollView listScroll;
    private TextView statisticsTitle;
    private TextView comparisonCaption;
    private ImageView comparisonVersus;
    private TextView statisticsIndicator;
    private View previousPage;
    private View nextPage;
    private int statisticsPage;
    private boolean statisticsPagePending;
    private int shareBodyLimit = -1;

    private void renderStatisticsPage() {
        // Any running removal motion is cancelled before the body is cleared below. This is done
        // even when the indicator is missing and rendering stops.
        if (body != null) LibraryRemovalMotion.cancel(body);
        if (body == null || statisticsIndicator == null) return;
        clearSavedMatchRows();
        // Rendering the page now meets any pending request, so the flag is cleared before the
        // early returns below.
        statisticsPagePending = false;
        String[] pages = comparing ? COMPARE_PAGES : PROFILE_PAGES;
        // The profile has fewer pages than the compare view. Switching from compare page index 2
        // to a profile clamps the page to index 1.
        statisticsPage = Math.min(statisticsPage, pages.length - 1);
        body.removeAllViews();
        body.setContentDescription(
                "Player statistics. Hold to share this page as an image. "
                        + "A dash means the saved observation is unavailable.");
        // The page index is zero-based, so index 1 of 3 reads "2 / 3".
        statisticsIndicator.setText((statisticsPage + 1) + " / " + pages.length);
        statisticsIndicator.setContentDescription(pages[statisticsPage] + ", page "
                + (statisticsPage + 1) + " of " + pages.length
                + ". Swipe to change page.");
        // Both arrows are re-enabled and made fully opaque on every render, whatever the page.
        previousPage.setEnabled(true);
        previousPage.setAlpha(1f);
        nextPage.setEnabled(true);
        nextPage.setAlpha(1f);
        // Only the two page-0 layouts set this. They record the child count before the matches
        // heading, so the heading and match rows fall past the limit. Every other page leaves it
        // at -1.
        shareBodyLimit = -1;
        if (comparing && comparisonCaption != null) {
            comparisonCaption.setText("PROFILES");
            // On the head-to-head page the versus image takes the caption's place. The other
            // compare pages show the caption instead.
            comparisonCaption.setVisibility(
                    statisticsPage == 0 ? View.GONE : View.VISIBLE);
            if (comparisonVersus != null)
                comparisonVersus.setVisibility(
                        statisticsPage == 0 ? View.VISIBLE : View.GONE);
            if (statisticsTitle != null)
                statisticsTitle.setText("PLAYER COMPARE");
        }

        PlayerStats.Book book = statisticsBook();
        PlayerStats.Profile left = book.find(comparing ? first : profileKey);
        PlayerStats.Profile right = comparing ? book.find(second) : null;
        // By this point the indicator, arrows and captions are already updated. A missing profile
        // therefore leaves an empty body under a valid header.
        if (left == null || comparing && right == null) return;
        if (comparing && statisticsPage == 0) {
            PlayerStats.HeadToHead h2h = book.headToHead(first, second);
            body.addView(profileSection("HEAD-TO-HEAD"));
            // The same win counts feed both the stat row and its result marking.
            LinearLayout matches = stat("MATCHES SCORE", n(h2h.leftTotals.wins),
                    n(h2h.rightTotals.wins));
            comparisonResultRow(matches, n(h2h.leftTotals.wins),
                    n(h2h.rightTotals.wins));
            matches.setContentDescription("Matches won in displayed player order: "
                    + h2h.leftTotals.wins + " to " + h2h.rightTotals.wins);
            comparisonResults(h2h.leftTotals, h2h.rightTotals, h2h);
            averageFramePoints(h2h.leftTotals, h2h.rightTotals);
            withoutReply(h2h);
            respottedBlacks(h2h.leftTotals, h2h.rightTotals);
            // Taken before the matches heading is added, so the count covers only the summary rows
            // above it.
            shareBodyLimit = body.getChildCount();
            View matchesLabel = profileSection("HEAD-TO-HEAD MATCHES");
            LinearLayout.LayoutParams labelParams =
                    (LinearLayout.LayoutParams) matchesLabel.getLayoutParams();
            labelParams.topMargin = unit(12);
            labelParams.bottomMargin = unit(4);
            body.addView(matchesLabel, labelParams);
            savedMatches(h2h.matches);
        } else if (comparing && statisticsPage == 1) {
            body.addView(profileSection("WIN & SUCCESS"));
            comparisonResults(left.totals, right.totals, null);
            success("POT SUCCESS", left.totals, right.totals, 0);
            success("SAFETY SUCCESS", left.totals, right.totals, 1);
            success("BREAK-OFF SUCCESS", left.totals, right.totals, 2);
            success("TOTAL SUCCESS", left.totals, right.totals, 3);
            success("BLUE BALL SHOOT-OUT", left.totals, right.totals, 4);
            respottedBlacks(left.totals, right.totals);
        } else if (comparing && statisticsPage == 2) {
            body.addView(profileSection("BREAK PROFILE"));
            expandable("HIGHEST BREAK",
                    observed(left.totals.highestKnownMatches, left.totals.highestBreak),
                    observed(right.totals.highestKnownMatches, right.totals.highestBreak),
                    left.totals.highestBreakBalls, right.totals.highestBreakBalls,
                    "profile-highest-break");
            stat("AVERAGE BREAK", averageBreak(left.totals), averageBreak(right.totals));
            // One break-details row per threshold, added in rising order.
            for (int threshold : new int[] {30, 50, 100})
                breakDetails(threshold, left.totals, right.totals);
            stat("AVG. SHOT TIME", ast(left.totals), ast(right.totals));
        } else if (statisticsPage == 0) {
            profileResults(left);
            List<SyncStore.SessionInfo> sessions = new ArrayList<>();
            for (PlayerStats.Appearance appearance : left.matches) sessions.add(appearance.match);
            // Taken before the heading is added, for the same reason as the head-to-head page.
            shareBodyLimit = body.getChildCount();
            View matchesLabel = profileSection("SAVED MATCHES");
            LinearLayout.LayoutParams labelParams =
                    (LinearLayout.LayoutParams) matchesLabel.getLayoutParams();
            labelParams.topMargin = unit(7);
            labelParams.bottomMargin = unit(4);
            body.addView(matchesLabel, labelParams);
            savedMatches(sessions);
        } else {
            profileBreaksAndSuccess(left.totals);
        }
        // Every render starts at the top, unless a saved viewport is applied next.
        listScroll.scrollTo(0, 0);
        if (restoredStatisticsViewport != null) {
            restoredStatisticsViewport.restore(listScroll, body);
            // The saved viewport is dropped only once the period source is the current book. While
            // another period book is shown it stays, so it can be applied again on the next
            // render.
            if (periodSource == this.book) restoredStatisticsViewport = null;
        }
    }

    /**
     * Builds the dark common-score card. Its description keeps the raw score, while the visible
     * text spaces the dash.
     */
    private View commonScore(String score, int matches, String outcome) {
        LinearLayout card = MatchArchiveView.column(getContext());
        card.setGravity(Gravity.CENTER);
        card.setTag("player-head-to-head-common-score");
        card.setBackgroundColor(0xFF070909);
        TextView label = statText("COMMON SCORE", 11, 0xFFAEBBB2, true);
        // The en dash gets spaces so that "3–1" shows as "3 – 1".
        TextView value = statText(score.replace("–", " – "), 23, 0xFFEFE7D1, true);
        label.setSingleLine(true);
        value.setSingleLine(true);
        label.setHorizontallyScrolling(false);
        value.setHorizontallyScrolling(false);
        value.setTag("player-head-to-head-common-score-value");
        card.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, unit(20)));
        card.addView(value, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, unit(32)));
        card.setPadding(0, unit(4), 0, unit(4));
        card.setContentDescription("Common final score in displayed player order: " + score
                + ", " + matches + " matches. Winner: " + outcome);
        return card;
    }

    /**
     * Builds the three result tiles for a single player's first page: frames, matches and highest
     * break.
     */
    private void profileResults(PlayerStats.Profile profile) {
        PlayerStats.Totals totals = profile.totals;
        LinearLayout groups = MatchArchiveView.row(getContext());
        groups.setBaselineAligned(false);
        groups.setTag("player-result-groups");
        LinearLayout frames = resultTile("FRAMES");
        LinearLayout matches = resultTile("MATCHES");
        LinearLayout difference = resultTile("HIGHEST BREAK");
        resultBalance(frames, frameRate(totals),
                n(totals.framesWon), n(totals.framesLost), 34, 0,
                "Frames won and lost");
        resultBalance(matches, rate(totals), n(totals.wins),
                n(totals.losses), 34, 0,
                "Matches won and lost. " + totals.draws + " draws");
        // The highest-break tile gets one large value, and the break counts go on the next page.
        resultHero(difference,
                observed(totals.highestKnownMatches, totals.highestBreak));
        difference.setContentDescription("Highest break "
                + observed(totals.highestKnownMatches, totals.highestBreak)
                + ". Recorded break counts are on the next page.");

        LinearLayout decider = resultSection(frames, "DECIDERS");
        LinearLayout score = resultSection(matches, "COMMON SCORE");
        LinearLayout averages = resultSection(difference, "AVERAGES");
        decider.setTag("player-result-section:DECIDERS");
        deciderSummary(decider, totals);
        TextView common = statText("", 25, 0xFFEFE7D1, true);
        common.setText(profileCommonScore(profile));
        common.setSingleLine(true);
        common.setHorizontallyScrolling(false);
        common.setTag("player-common-score");
        score.addView(common, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The description uses the unformatted score, while the visible text is spaced and
        // coloured.
        score.setContentDescription("Common final score in this player's order: "
                + profile.mostCommonScore() + ". " + profile.commonScoreOutcome()
                + ". " + profile.commonScoreCount() + " matches.");
        averages.setTag("player-result-averages");
        String[] averageLabels = {"FRAME POINTS", "BREAK", "SHOT"};
        String[] averageValues = {framePoints(totals), averageBreak(totals),
                ast(totals)};
        LinearLayout averageRow = MatchArchiveView.row(getContext());
        averageRow.setBaselineAligned(false);
        averageRow.setGravity(Gravity.CENTER);
        averageRow.setTag("player-average-row");
        for (int index = 0; index < averageLabels.length; index++) {
            FrameLayout item = new FrameLayout(getContext());
            item.setPadding(unit(3), 0, unit(3), 0);
            item.setTag("player-average:" + averageLabels[index]);
            item.setContentDescription(averageLabels[index] + ": " + averageValues[index]);
            FrameLayout content = new FrameLayout(getContext());
            content.setTag("player-average-content:" + averageLabels[index]);
            item.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, unit(48), Gravity.CENTER));
            TextView value = statText(averageValues[index], 19, 0xFFEFE7D1, true);
            value.setSingleLine(true); value.setHorizontallyScrolling(false);
            content.addView(value, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, unit(30), Gravity.TOP));
            TextView label = statText(averageLabels[index], 9, 0xFFAEBBB2, false);
            label.setSingleLine(true); label.setMaxLines(1);
            label.setHorizontallyScrolling(false);
            // The floors keep both auto-size bounds positive and keep the maximum above 1 sp,
            // stepping by 1 sp.
            label.setAutoSizeTextTypeUniformWithConfiguration(
                    Math.max(1, LandscapeMetrics.from(getContext()).setup(6)),
                    Math.max(2, LandscapeMetrics.from(getContext()).setup(9)),
                    1, TypedValue.COMPLEX_UNIT_SP);
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, unit(18), Gravity.BOTTOM);
            // Only the SHOT label gets a leading icon. The label wraps its content so the icon
            // stays next to the text.
            if ("SHOT".equals(averageLabels[index])) {
                LinearLayout labelContent = MatchArchiveView.row(getContext());
                labelContent.setBaselineAligned(false);
                labelContent.setGravity(Gravity.CENTER);
                ImageView icon = new ImageView(getContext());
                icon.setImageDrawable(new ControlIcon("history", 0xFFAEBBB2));
                icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                LinearLayout.LayoutParams iconParams =
                        new LinearLayout.LayoutParams(unit(11), unit(11));
                iconParams.rightMargin = unit(3);
                labelContent.addView(icon, iconParams);
                labelContent.addView(label, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                content.addView(labelContent, labelParams);
            } else {
                content.addView(label, labelParams);
            }
            // Zero width with equal weights splits the row into three equal columns.
            averageRow.addView(item, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        averages.addView(averageRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addThreeCards(groups, new LinearLayout[] {frames, matches, difference}, 196);
        body.addView(groups, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Colours the whole score by outcome. Any outcome other than "WINS" or "LOSSES" uses the
     * neutral text colour.
     */
    private static CharSequence profileCommonScore(PlayerStats.Profile profile) {
        SpannableString result = new SpannableString(
                profile.mostCommonScore().replace("–", " – "));
        String outcome = profile.commonScoreOutcome();
        int color = "WINS".equals(outcome) ? 0xFF77BB91
                : "LOSSES".equals(outcome) ? 0xFFC7464A
                : 0xFFEFE7D1;
        result.setSpan(new ForegroundColorSpan(color), 0, result.length(),
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * Cards share the row width equally at a fixed height. Only the cards after the first get an
     * 8dp left gap, so the row starts flush.
     */
    private void addThreeCards(LinearLayout row, LinearLayout[] cards, int heightDp) {
        row.setGravity(Gravity.TOP);
        for (int index = 0; index < cards.length; index++) {
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    0, unit(heightDp), 1f);
            parameters.setMargins(index == 0 ? 0 : unit(8), unit(3), 0, unit(4));
            row.addView(cards[index], parameters);
        }
    }

    private LinearLayout resultTile(String title) {
        LinearLayout tile = MatchArchiveView.column(getContext());
        tile.setTag("player-result-group:" + title);
        tile.setBackground(MatchArchiveView.surface(
                getContext(), 0xFF141918, 0xFF38423E));
        TextView heading = statText(title, 13, 0xFFEFE7D1, true);
        heading.setBackgroundColor(0xFF145E42);
        heading.setSingleLine(true);
        tile.addView(heading, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, unit(24)));
        return tile;
    }

    private void resultHero(LinearLayout parent, String value) {
        TextView text = statText(value, 32, 0xFFEFE7D1, true);
        text.setSingleLine(true);
        text.setHorizontallyScrolling(false);
        text.setTag("player-result-primary");
        parent.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /**
     * Builds the won, rate, lost block. A heightDp of 0 or less makes the block fill the parent's
     * remaining height by weight.
     */
    private void resultBalance(LinearLayout parent, String middle, String won, String lost,
            int middleSp, int heightDp, String description) {
        LinearLayout block = MatchArchiveView.column(getContext());
        block.setTag("player-result-balance");
        block.setGravity(Gravity.CENTER);
        block.setPadding(unit(3), unit(3), unit(3), unit(3));
        LinearLayout legend = MatchArchiveView.row(getContext());
        legend.setBaselineAligned(false);
        legend.setGravity(Gravity.CENTER);
        for (int index = 0; index < 3; index++) {
            View label;
            if (index == 1) {
                label = statText("WIN RATE", 10, 0xFFAEBBB2, true);
                ((TextView) label).setSingleLine(true);
                ((TextView) label).setHorizontallyScrolling(false);
                label.setTag("player-result-win-rate-caption");
            } else {
                FrameLayout icon = new FrameLayout(getContext());
                ImageView image = new ImageView(getContext());
                image.setImageDrawable(new ControlIcon(
                        index == 0 ? "check" : "close",
                        index == 0 ? 0xFF77BB91 : 0xFFC7464A));
                image.setTag(index == 0 ? "player-result-won" : "player-result-lost");
                image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                icon.addView(image, new FrameLayout.LayoutParams(
                        unit(13), unit(13), Gravity.CENTER));
                label = icon;
            }
            // With weights 1, 1.25 and 1, the middle column gets 1.25 / 3.25, about 38% of the
            // width.
            legend.addView(label, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, index == 1 ? 1.25f : 1f));
        }
        block.addView(legend, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, unit(18)));
        LinearLayout values = MatchArchiveView.row(getContext());
        values.setBaselineAligned(false);
        values.setGravity(Gravity.CENTER);
        values.setTag("player-result-balance-values");
        for (int index = 0; index < 3; index++) {
            TextView text = statText(index == 0 ? won : index == 1 ? middle : lost,
                    index == 1 ? middleSp : 20, 0xFFEFE7D1, true);
            text.setSingleLine(true);
            text.setHorizontallyScrolling(false);
            text.setTag(index == 1 ? "player-result-primary" : "player-result-outcome-value");
            values.addView(text, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, index == 1 ? 1.25f : 1f));
        }
        block.addView(values, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, unit(40)));
        block.setContentDescription(description + ": " + won + " won, " + lost
                + " lost. " + middle);
        parent.addView(block, heightDp > 0 ? new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, unit(heightDp))
                : new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    private void resultSummary(LinearLayout parent, String text) {
        TextView summary = statText(text, 12, 0xFFAEBBB2, true);
        summary.setTag("player-result-subheading:" + text);
        summary.setSingleLine(true);
        parent.addView(summary, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, unit(20)));
    }

    /**
     * The row's description carries both counts, so the dash separator is hidden from
     * accessibility.
     */
    private void resultScore(LinearLayout parent, long won, long lost, int heightDp,
            String description) {
        LinearLayout score = MatchArchiveView.row(getContext());
        score.setBaselineAligned(false);
        score.setGravity(Gravity.CENTER);
        score.setTag("player-result-score");
        score.setContentDescription(description + ": " + won + " won, "
                + lost + " lost");
        // Larger 16dp icons with a 6dp gap raise the minimum padding to 22dp here.
        score.addView(resultOutcome(n(won), true, 20, 16, 6), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        TextView separator = statText("–", 16, 0xFFAEBBB2, false);
        separator.setTag("player-result-outcome-separator");
        separator.setImportantForAccessibility(
                IMPORTANT_FOR_ACCESSIBILITY_NO);
        score.addView(separator, new LinearLayout.LayoutParams(
                unit(18), ViewGroup.LayoutParams.MATCH_PARENT));
        score.addView(resultOutcome(n(lost), false, 20, 16, 6), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        parent.addView(score, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, unit(heightDp)));
    }

    /**
     * This uses the smaller 11dp icon with a 3dp gap.
     */
    private View resultOutcome(String value, boolean won, int textSp) {
        return resultOutcome(value, won, textSp, 11, 3);
    }

    private View resultOutcome(String value, boolean won, int textSp,
            int iconDp, int gapDp) {
        TextView text = statText(value, textSp, 0xFFEFE7D1, true);
        text.setSingleLine(true);
        text.setHorizontallyScrolling(false);
        // The padding shifts the centred value away from its icon by half of the icon plus gap.
        // With the defaults (11dp icon, 3dp gap) and one pixel per dp, reservedPadding is 14,
        // trailing 7, leading 22 and valueTrailingPadding 8. A win then pads 22 left and 8 right,
        // which moves the text 7 right so that icon and text together stay centred.
        int minPadding = unit(Math.max(15, iconDp + gapDp));
        int reservedPadding = unit(iconDp) + unit(gapDp);
        int trailing = reservedPadding / 2;
        int leading = minPadding + trailing;
        // This equals minPadding minus the part of reservedPadding not in trailing. So leading
        // minus valueTrailingPadding always equals reservedPadding, whatever the rounding of the
        // halving.
        int valueTrailingPadding = minPadding - (reservedPadding - trailing);
        text.setPadding(won ? leading : valueTrailingPadding,
                0, won ? valueTrailingPadding : leading, 0);
        text.setTag("player-result-outcome-value");
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(new ControlIcon(won ? "check" : "close",
                won ? 0xFF77BB91 : 0xFFC7464A));
        icon.setTag(won ? "player-result-won" : "player-result-lost");
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout item = new FrameLayout(getContext()) {
            @Override
            protected void onLayout(boolean changed, int left, int top,
                    int right, int bottom) {
                // The icon is laid out again after the FrameLayout pass, so its CENTER_VERTICAL
                // gravity only gives its measured size, not its final position.
                super.onLayout(changed, left, top, right, bottom);
                // Place the icon beside the centred text: before it for a win, after it for a loss.
                int iconSize = icon.getMeasuredWidth();
                int iconHeight = icon.getMeasuredHeight();
                float textWidth = text.getPaint().measureText(text.getText().toString());
                // This is where gravity-centred text starts once the uneven padding is allowed
                // for. It is measured from the rendered string rather than from the view, because
                // the TextView fills the whole item.
                float textLeft = (right - left - textWidth
                        + text.getPaddingLeft() - text.getPaddingRight()) / 2f;
                // The icon sits gapDp before the text for a win and after its end for a loss. It
                // is clamped to stay inside the item when the text is wider than the space left.
                int iconLeft = Math.max(0, Math.min(right - left - iconSize, Math.round(
                        textLeft + (won ? -unit(gapDp) - iconSize
                                : textWidth + unit(gapDp)))));
                int iconTop = (bottom - top - iconHeight) / 2;
                icon.layout(iconLeft, iconTop, iconLeft + iconSize, iconTop + iconHeight);
            }
        };
        // The icon is not read aloud, so the description names the outcome in words.
        item.setContentDescription(value + (won ? " won" : " lost"));
        item.addView(text, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        item.addView(icon, new FrameLayout.LayoutParams(unit(iconDp), unit(iconDp),
                Gravity.CENTER_VERTICAL));
        return item;
    }

}
