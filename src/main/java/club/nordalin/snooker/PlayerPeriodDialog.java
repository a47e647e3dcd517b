/*
 * Lets the user pick a from–to range of whole local days and returns it through the BiConsumer as
 * the start of the first day and the last millisecond of the last day. The constructor builds the
 * endpoint row, the month/year navigation, the calendar grid and the error label, then wraps them
 * in ClubDialog. Every tap changes the shared state (first, last, month, choosingEnd,
 * choosingYear, yearStart) and calls render(), which rebuilds all visible text, colours and grid
 * cells from that state. Call show() rather than showing the dialog directly, because show()
 * attaches the Apply validation.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.function.BiConsumer;

/** Bounded profile date range, picked as whole local days. */
final class PlayerPeriodDialog {
    private final Context context;
    private final ClubDialog dialog;
    private final BiConsumer<Long, Long> applied;
    private final TextView from, to, title, error;
    private final LinearLayout calendar;
    private final LinearLayout root;
    private final boolean tablet;
    /**
     * first is always a local day start and last a local day end, because every assignment goes
     * through day() or takes a value already produced by it.
     */
    private long first, last;
    /**
     * Kept on day 1 of the displayed month, so only its year and month matter and adding months
     * never spills over a short month.
     */
    private final Calendar month = Calendar.getInstance();
    /**
     * choosingEnd decides whether the next day tap sets last or first; choosingYear swaps the day
     * grid for a 20-year grid.
     */
    private boolean choosingEnd, choosingYear;
    /**
     * First year of the visible 20-year page, always a multiple of 20 clamped to at least 1900.
     */
    private int yearStart;

    PlayerPeriodDialog(Context context, long initialFirst, long initialLast, BiConsumer<Long, Long> applied) {
        this.context = context;
        this.applied = applied;
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        this.tablet = metrics.tablet;
        // The MIN_VALUE/MAX_VALUE sentinels, which mean "all time" and are also what the neutral
        // button emits, are replaced by today so the picker starts on a concrete day.
        first = day(initialFirst == Long.MIN_VALUE ? System.currentTimeMillis() : initialFirst, false);
        last = day(initialLast == Long.MAX_VALUE ? System.currentTimeMillis() : initialLast, true);
        month.setTimeInMillis(first); month.set(Calendar.DAY_OF_MONTH, 1);

        root = MatchArchiveView.column(context);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout row = MatchArchiveView.row(context);
        row.setBaselineAligned(false); row.setGravity(Gravity.CENTER);
        from = label("", 17); to = label("", 17);
        from.setTag("player-period-from");
        to.setTag("player-period-to");
        for (TextView endpoint : new TextView[]{from, to}) {
            endpoint.setTypeface(ClubStyle.bold(context));
            endpoint.setFocusable(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, unit(44), 1f);
            lp.setMargins(unit(4), 0, unit(4), 0); row.addView(endpoint, lp);
        }
        // Tapping an endpoint makes it the target of the next day tap and jumps the calendar to
        // that endpoint's month.
        from.setOnClickListener(v -> { MatchArchiveView.feedback(v); choosingEnd = false; month.setTimeInMillis(first); month.set(Calendar.DAY_OF_MONTH,1); render(); });
        to.setOnClickListener(v -> { MatchArchiveView.feedback(v); choosingEnd = true; month.setTimeInMillis(last); month.set(Calendar.DAY_OF_MONTH,1); render(); });
        root.addView(row, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout body = MatchArchiveView.column(context);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(-1, -2);
        bodyLp.topMargin = unit(tablet ? 24 : 16); root.addView(body, bodyLp);
        LinearLayout nav = MatchArchiveView.row(context); nav.setGravity(Gravity.CENTER_VERTICAL); nav.setBaselineAligned(false);
        nav.addView(MatchArchiveView.iconAction(context, "Previous month", "back", () -> move(-1)), new LinearLayout.LayoutParams(unit(44), unit(28)));
        title = label("", 13); title.setTag("player-period-month-year"); title.setFocusable(true);
        title.setBackground(ProfilePressFeedback.surface(context));
        // Opens or closes the year grid on the page holding the displayed year; for example, 1937
        // gives 1937 - 17 = 1920, showing 1920–1939.
        title.setOnClickListener(v -> { MatchArchiveView.feedback(v); choosingYear = !choosingYear; yearStart = month.get(Calendar.YEAR) - month.get(Calendar.YEAR)%20; render(); });
        error = label("", 10); error.setSingleLine(false); error.setMaxLines(2);
        error.setTextColor(0xffc7464a); error.setVisibility(View.GONE);
        // On phones the error label is stacked over the title in one frame, so it can take the
        // title's slot. On tablets it gets its own row below the calendar instead.
        if (tablet) nav.addView(title, new LinearLayout.LayoutParams(0, unit(28), 1f));
        else {
            FrameLayout titleFrame = new FrameLayout(context);
            titleFrame.addView(title, new FrameLayout.LayoutParams(-1, -1));
            titleFrame.addView(error, new FrameLayout.LayoutParams(-1, -1));
            nav.addView(titleFrame, new LinearLayout.LayoutParams(0, unit(28), 1f));
        }
        nav.addView(MatchArchiveView.iconAction(context, "Next month", "right", () -> move(1)), new LinearLayout.LayoutParams(unit(44), unit(28)));
        body.addView(nav);
        calendar = MatchArchiveView.column(context); calendar.setTag("player-period-calendar"); calendar.setPadding(unit(4), unit(tablet?12:10), unit(4), unit(tablet?3:1)); body.addView(calendar);
        if (tablet) root.addView(error, new LinearLayout.LayoutParams(-1, unit(28)));
        // The positive button's no-op listener is replaced in show() by one that validates before
        // delivering. "ALL TIME" delivers the unbounded sentinels regardless of the picked days.
        dialog = new ClubDialog.Builder(context).setTitle("STATISTICS PERIOD").setView(root)
            .setNeutralButton("ALL TIME", (d, w) -> applied.accept(Long.MIN_VALUE, Long.MAX_VALUE))
            .setNegativeButton("CANCEL", null)
            .setPositiveButton("APPLY", (d, w) -> {}).create();
        render();
    }

    void show() {
        dialog.show();
        // Only Cancel and Apply are restyled; the neutral button keeps its default background.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            dialog.getButton(button).setBackground(ProfilePressFeedback.ripple(ColorStateList.valueOf(0x22edeae3), MatchArchiveView.surface(context, 0xff141918, 0xff38423e), null));
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            MatchArchiveView.feedback(v);
            // An inverted range is possible because a tap in end mode may pick a day before first.
            // The message stays until render() sees a valid range again.
            if (first > last) {
                error.setText("Choose an end date on or after the start date.");
                error.setVisibility(View.VISIBLE);
                // On phones the title is hidden so the error shows in its place; render() restores
                // both once first <= last.
                if (!tablet) title.setVisibility(View.INVISIBLE);
                return;
            }
            applied.accept(first, last); dialog.dismiss();
        });
    }
    void dismiss() { dialog.dismiss(); }

    /**
     * Every size in the dialog passes through here, so all spacing is scaled through
     * LandscapeMetrics.setup before the dp conversion.
     */
    private int unit(int dp) { return MatchArchiveView.dp(context, LandscapeMetrics.from(context).setup(dp)); }
    private TextView label(String text, int sp) {
        TextView t = new ClubStyle.OpticalTitle(context); t.setText(text); t.setTypeface(ClubStyle.regular(context)); t.setTextSize(LandscapeMetrics.from(context).setup(sp)); t.setTextColor(0xffefe7d1); t.setIncludeFontPadding(false); t.setGravity(Gravity.CENTER); t.setSingleLine(true); t.setHorizontallyScrolling(false);
        // Auto-sizing lets single-line labels shrink from the requested size down to 9 in 1sp
        // steps, both bounds scaled through setup, instead of being cut off.
        t.setAutoSizeTextTypeUniformWithConfiguration(LandscapeMetrics.from(context).setup(9), LandscapeMetrics.from(context).setup(sp), 1, TypedValue.COMPLEX_UNIT_SP);
        return t;
    }
    private void move(int delta) {
        // Year paging is clamped between 1900 and the page containing the current year; for
        // example, yearStart 1900 with delta -1 would give 1880 and is held at 1900.
        if (choosingYear) yearStart = Math.max(1900, Math.min(Calendar.getInstance().get(Calendar.YEAR) - Calendar.getInstance().get(Calendar.YEAR)%20, yearStart + delta * 20));
        else month.add(Calendar.MONTH, delta);
        render();
    }

    /**
     * Rebuilds the whole dialog content from state, so every change must be followed by a call
     * here.
     */
    private void render() {
        SimpleDateFormat 	sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT);
        from.setText("FROM  " + sdf.format(new Date(first)));
        to.setText("TO  " + sdf.format(new Date(last)));
        // The endpoint being edited gets the bright outline and text, and the other is dimmed.
        from.setBackground(ProfilePressFeedback.ripple(ColorStateList.valueOf(0x22edeae3), MatchArchiveView.surface(context, 0xff070909, choosingEnd ? 0xff38423e : 0xffefe7d1), null));
        to.setBackground(ProfilePressFeedback.ripple(ColorStateList.valueOf(0x22edeae3), MatchArchiveView.surface(context, 0xff070909, choosingEnd ? 0xffefe7d1 : 0xff38423e), null));
        from.setTextColor(choosingEnd ? 0xffaebbb2 : 0xffefe7d1); to.setTextColor(choosingEnd ? 0xffefe7d1 : 0xffaebbb2);
        // Only clears the error; showing it is left to the Apply handler.
        if (first <= last) {
            error.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
        }
        // In year mode the title shows the page span, e.g. "1920 – 1939"; otherwise it shows the
        // upper-case English month and year with a ▾ hinting that it can be tapped.
        title.setText(choosingYear ? yearStart + " – " + (yearStart + 19) : new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(month.getTime()).toUpperCase(Locale.ROOT) + "  ▾");
        title.setContentDescription(choosingYear ? "Choose a year. Tap heading to return to days." : "Choose year. " + title.getText());
        calendar.removeAllViews();
        if (choosingYear) { renderYears(); return; }
        LinearLayout weekHeader = MatchArchiveView.row(context);
        for (String label : new String[]{"MON","TUE","WED","THU","FRI","SAT","SUN"}) {
            TextView day = label(label, 10); day.setTextColor(0xffaebbb2);
            weekHeader.addView(day, new LinearLayout.LayoutParams(0, unit(16), 1f));
        }
        calendar.addView(weekHeader);
        // Converts Calendar's Sunday=1…Saturday=7 into a Monday-first column: Monday (2+5)%7 = 0,
        // Sunday (1+5)%7 = 6. count is the number of days in the month.
        int start = (month.get(Calendar.DAY_OF_WEEK) + 5) % 7, count = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Six rows always fit, since the worst case, a 31-day month starting on Sunday, needs 6 +
        // 31 = 37 cells.
        for (int week = 0; week < 6; week++) {
            LinearLayout line = MatchArchiveView.row(context); line.setBaselineAligned(false);
            for (int weekday = 0; weekday < 7; weekday++) {
                // Cells before day 1 or after count stay blank; for example, with start 6 the
                // first row's last cell is day 1.
                int number = week * 7 + weekday - start + 1;
                TextView day = label(number > 0 && number <= count ? String.valueOf(number) : "", 12);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, unit(tablet ? 24 : 22), 1f);
                lp.setMargins(unit(2), unit(tablet?1:0), unit(2), unit(tablet?1:0)); line.addView(day, lp);
                if (number >= 1 && number <= count) {
                    Calendar c = (Calendar) month.clone(); c.set(Calendar.DAY_OF_MONTH, number);
                    long selected = day(c.getTimeInMillis(), false);
                    day.setTag("player-period-day:" + selected);
                    day.setContentDescription(sdf.format(new Date(selected)));
                    day.setFocusable(true);
                    // picked matches the endpoint days themselves. range compares each day start
                    // against first (a day start) and last (a day end), so both endpoint days
                    // count as inside.
                    boolean picked = selected == day(first, false) || selected == day(last, false);
                    boolean range = selected >= first && selected <= last;
                    day.setBackground(picked ? MatchArchiveView.surface(context, 0xff141918, 0xffefe7d1) :
                        range ? MatchArchiveView.surface(context, 0xff1c2321, 0xff1c2321) : ProfilePressFeedback.surface(context));
                    day.setOnClickListener(v -> { MatchArchiveView.feedback(v);
                        // In end mode the tap sets last to the day's end, even if that is before
                        // first. In start mode it sets first, pushes last forward when it would be
                        // earlier, and switches to end mode so the next tap completes the range.
                        if (choosingEnd) last = day(selected, true); else { first = selected; if (last < first) last = day(first, true); choosingEnd = true; }
                        render(); });
                }
            }
            calendar.addView(line);
        }
    }

    /**
     * Draws 5 rows of 4, matching the 20-year page. Years before 1900 or after the current year
     * are disabled, and the displayed month's year is outlined.
     */
    private void renderYears() {
        int current = Calendar.getInstance().get(Calendar.YEAR);
        for (int row = 0; row < 5; row++) {
            LinearLayout line = MatchArchiveView.row(context); line.setBaselineAligned(false);
            for (int col = 0; col < 4; col++) {
                int year = yearStart + row * 4 + col;
                TextView b = label(String.valueOf(year), 13);
                b.setTag("player-period-year:" + year);
                b.setContentDescription("Year " + year);
                boolean valid = year >= 1900 && year <= current;
                b.setEnabled(valid); b.setTextColor(valid ? 0xffefe7d1 : 0xffaebbb2); b.setAlpha(valid ? 1f : .35f);
                b.setBackground(MatchArchiveView.surface(context, 0xff141918, year == month.get(Calendar.YEAR) ? 0xffefe7d1 : 0xff38423e));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, unit(tablet ? 30 : 28), 1f); lp.setMargins(unit(3), unit(1), unit(3), unit(1));
                line.addView(b, lp);
                // Picking a year keeps the displayed month of the year and returns to the day
                // grid.
                b.setOnClickListener(v -> { MatchArchiveView.feedback(v); month.set(Calendar.YEAR, year); month.set(Calendar.DAY_OF_MONTH,1); choosingYear = false; render(); });
            }
            calendar.addView(line);
        }
    }
    /**
     * Truncates t to local midnight in the default time zone. With end set, it adds one calendar
     * day and subtracts 1 ms, so a normal day ends at 23:59:59.999 and a daylight-saving day of
     * another length still ends just before the next midnight.
     */
    static long day(long t, boolean end) { Calendar c = Calendar.getInstance(); c.setTimeInMillis(t); c.set(Calendar.HOUR_OF_DAY,0); c.set(Calendar.MINUTE,0); c.set(Calendar.SECOND,0); c.set(Calendar.MILLISECOND,0); if (end) { c.add(Calendar.DAY_OF_MONTH, 1); return c.getTimeInMillis()-1L; } return c.getTimeInMillis(); }
}
