package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

public final class PlayersView extends LinearLayout {
    private final PlayerHistory history;
    private PlayerStats.Book book;
    private PlayerStats.Book sourceBook;
    private PlayerStats.Book deferredBook;
    private Map<String, Long> playerNumbers = Collections.emptyMap();
    private PlayerHistory.DirectorySnapshot directory;
    private PlayerHistory.ViewSnapshot presentation;
    private PlayerStats.Book periodSource;
    private PlayerStats.Book periodBook;
    private String query = "";
    private int sortColumn = 2;
    private boolean library = true;
    private boolean refreshDeferred;
    private LinearLayout body;
    private SetupKeyboardView searchKeyboard;
    private PlayerEditor playerEditor;
    private String first, second;
    private Runnable refreshLibrary;

    private final HashSet<String> playerRemovalsInFlight = new HashSet<>();
    private PlayerStats.Profile pendingRemoval;
    private View removalNotice;
    private long removalDeadline;
    private final Runnable removalTick = this::updateRemovalNotice;

    /**
     * geometry holds column widths in dp: index 0 for the ID, 1 for the flag, and 3 to 6 for the
     * four value columns. filter is the query key the row was built for.
     */
    private void addPlayerRow(
            PlayerStats.Profile profile,
            boolean select,
            int[] geometry,
            String filter,
            int rowDp
    ) {
        Context context = getContext();
        LinearLayout row = MatchArchiveView.row(context);
        row.setTag(profile.key);
        row.setPadding(MatchArchiveView.dp(context, 8), 0, 0, 0);
        row.setBaselineAligned(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(0xff141918);
        row.setForeground(ProfilePressFeedback.surface(context));
        TextView id = opticalText(context, playerId(profile), 11, 0xffaebbb2, false);
        id.setGravity(Gravity.CENTER);
        id.setSingleLine(true);
        id.setAutoSizeTextTypeUniformWithConfiguration(
                8, 11, 1, TypedValue.COMPLEX_UNIT_SP);
        id.setContentDescription("Player ID " + playerId(profile));
        row.addView(id, new LayoutParams(
                MatchArchiveView.dp(context, geometry[0]),
                MatchArchiveView.dp(context, rowDp)));
        if (directory.flagsEnabled()) {
            FrameLayout flag = new FrameLayout(context);
            ImageView image = new ImageView(context);
            image.setImageDrawable(new FlatFlagDrawable(
                    context, directory.country(profile.name)));
            image.setContentDescription(CountryPickerView.countryName(
                    directory.country(profile.name)));
            flag.addView(image, new FrameLayout.LayoutParams(
                    MatchArchiveView.dp(context, 24),
                    MatchArchiveView.dp(context, 18),
                    Gravity.CENTER));
            row.addView(flag, new LayoutParams(
                    MatchArchiveView.dp(context, geometry[1]),
                    MatchArchiveView.dp(context, rowDp)));
        }
        String blocked = presentation.usage.get(profile.key);
        PlayerNameView name = new PlayerNameView(
                context,
                displayName(profile.name),
                "",
                18,
                false
        );
        name.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        name.setMaxLines(1);
        row.addView(name, new LayoutParams(
                0,
                MatchArchiveView.dp(context, rowDp),
                1
        ));
        PlayerStats.Totals totals = profile.totals;
        String[] values = {
                String.valueOf(totals.singles + totals.doubles),
                String.valueOf(totals.wins),
                rate(totals),
                observed(totals.highestKnownMatches, totals.highestBreak)
        };
        for (int index = 0; index < values.length; index++) {
            TextView value = opticalText(
                    context, values[index], 16, 0xffefe7d1, true);
            value.setGravity(Gravity.CENTER);
            value.setSingleLine(true);
            value.setAutoSizeTextTypeUniformWithConfiguration(
                    10, 16, 1, TypedValue.COMPLEX_UNIT_SP);
            row.addView(value, new LayoutParams(
                    MatchArchiveView.dp(context, geometry[index + 3]),
                    MatchArchiveView.dp(context, rowDp)));
        }
        if (!select) {
            LinearLayout actions = MatchArchiveView.row(context);
            actions.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            actions.setBackground(MatchArchiveView.actionRail(context));
            actions.addView(MatchArchiveView.iconAction(
                    context,
                    "Compare player " + profile.name,
                    "compare",
                    () -> beginComparison(profile, false)
            ), new LayoutParams(
                    MatchArchiveView.dp(context, 48),
                    MatchArchiveView.dp(context, 48)
            ));
            actions.addView(MatchArchiveView.iconAction(
                    context,
                    "Edit player " + profile.name,
                    "edit",
                    () -> editPlayer(profile)
            ), new LayoutParams(
                    MatchArchiveView.dp(context, 48),
                    MatchArchiveView.dp(context, 48)
            ));
            actions.addView(MatchArchiveView.iconAction(
                    context,
                    "Delete player " + profile.name,
                    "delete",
                    () -> deletePlayer(profile)
            ), new LayoutParams(
                    MatchArchiveView.dp(context, 48),
                    MatchArchiveView.dp(context, 48)
            ));
            // 144 dp fits the three 48 dp actions.
            row.addView(actions, new LayoutParams(
                    MatchArchiveView.dp(context, 144),
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }
        // A blocked player dims every cell except the action rail. Inside the rail, every action
        // except the last, delete, gets the quota treatment. The rail is the last child only when
        // select is false.
        if (blocked != null) {
            for (int index = 0; index < row.getChildCount(); index++) {
                View child = row.getChildAt(index);
                if (!select && index == row.getChildCount() - 1) {
                    LinearLayout actions = (LinearLayout) child;
                    for (int action = 0; action < actions.getChildCount() - 1; action++) {
                        MatchArchiveView.quotaAction(
                                actions.getChildAt(action), blocked);
                    }
                } else {
                    child.setAlpha(.38f);
                }
            }
            row.setSoundEffectsEnabled(false);
        }
        row.setContentDescription((select
                ? "Select player "
                : "View player ") + profile.name + ", "
                + (totals.singles + totals.doubles) + " matches");
        row.setFocusable(true);
        row.setOnClickListener(view -> {
            // A row built for an earlier query ignores taps once the query has changed.
            if (!PlayerStats.key(query).equals(filter)) {
                return;
            }
            if (blocked != null) {
                AppNotice.show(context, blocked);
                return;
            }
            MatchArchiveView.feedback(view, "OPEN");
            MatchArchiveView.hideInput(this);
            // In select mode the first tap stores the first player and reopens the library for the
            // second pick. The second tap clears the query and opens the comparison.
            if (!select) {
                NavigationMotion.change(this, () -> showProfile(profile), false);
            } else if (first == null) {
                first = profile.key;
                NavigationMotion.change(this, () -> showLibrary(true), false);
            } else {
                second = profile.key;
                query = "";
                NavigationMotion.change(this, () -> showComparison(true), false);
            }
        });
        LayoutParams layout = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                MatchArchiveView.dp(context, rowDp));
        // Rows sit closer together while the search keyboard is shown.
        layout.bottomMargin = MatchArchiveView.dp(context,
                searchKeyboard == null ? 5 : 2);
        row.setLayoutParams(layout);
        sizeBody(row);
        body.addView(row);
    }

    private String playerId(PlayerStats.Profile profile) {
        Long number = playerNumbers.get(profile.key);
        return number == null ? "" : "#" + number;
    }

    /**
     * Column 0 sorts by player number, with 0 for players without one. Column 2 sorts by matches
     * and column 3 by wins. Any other column sorts by highest break. Players with no known-break
     * matches get -1, so they rank below a recorded break of 0.
     */
    private long sortValue(PlayerStats.Profile profile) {
        return sortColumn == 0
                ? playerNumbers.getOrDefault(profile.key, 0L)
                : sortColumn == 2
                ? profile.totals.matches()
                : sortColumn == 3
                ? profile.totals.wins
                : profile.totals.highestKnownMatches == 0L
                ? -1L
                : profile.totals.highestBreak;
    }

    /**
     * Locale.ROOT keeps uppercasing independent of the device locale, for example the Turkish
     * dotted i. Null becomes an empty string.
     */
    private static String displayName(String value) {
        return value == null
                ? ""
                : value.toUpperCase(Locale.ROOT);
    }

    private PlayerNameView directoryName(String value, int size) {
        Context context = getContext();
        // Falls back to the presentation's directory, so presentation must already be set here.
        if (directory == null) {
            directory = presentation.directory;
        }
        boolean enabled = directory.flagsEnabled();
        PlayerNameView view = new PlayerNameView(
                context,
                displayName(value),
                directory.country(value),
                size,
                enabled
        );
        view.setFixedFlagSlot(enabled);
        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        view.setMaxLines(1);
        view.setContentDescription(value);
        return view;
    }

    private static TextView opticalText(
            Context context,
            String value,
            int size,
            int color,
            boolean bold
    ) {
        TextView view = new ClubStyle.OpticalTitle(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(bold ? ClubStyle.bold(context) : ClubStyle.regular(context));
        view.setIncludeFontPadding(false);
        // Tabular figures give every digit the same width, so numbers line up down a column.
        view.setFontFeatureSettings("tnum");
        return view;
    }

    private static TextView centeredValue(
            Context context,
            String value,
            int size,
            boolean bold
    ) {
        TextView view = new TextView(context) {
            private final Rect ink = new Rect();

            // Centres the glyphs' ink bounds instead of the line box, so digits sit visually
            // centred regardless of font ascent and descent. Empty or multi-line text draws
            // normally.
            @Override
            protected void onDraw(Canvas canvas) {
                String text = getText() == null ? "" : getText().toString();
                if (text.isEmpty() || getLayout() == null
                        || getLayout().getLineCount() != 1) {
                    super.onDraw(canvas);
                    return;
                }
                getPaint().getTextBounds(text, 0, text.length(), ink);
                float origin = getCompoundPaddingLeft()
                        + getLayout().getLineLeft(0) - getScrollX();
                // The save and restore keep the translation from leaking into later drawing on
                // this canvas.
                int save = canvas.save();
                canvas.translate(
                        getWidth() / 2f - origin - ink.exactCenterX(),
                        getHeight() / 2f - getBaseline() - ink.exactCenterY());
                super.onDraw(canvas);
                canvas.restoreToCount(save);
            }
        };
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(0xffefe7d1);
        view.setTypeface(bold ? ClubStyle.bold(context) : ClubStyle.regular(context));
        view.setIncludeFontPadding(false);
        view.setFontFeatureSettings("tnum");
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private View profileSection(String title) {
        Context context = getContext();
        LandscapeMetrics metrics = LandscapeMetrics.from(context);
        LinearLayout row = MatchArchiveView.row(context);
        row.setGravity(Gravity.CENTER);
        row.setBaselineAligned(false);
        row.setTag("player-statistics-section:" + title);
        row.setBackgroundColor(0xff070909);
        row.setPadding(MatchArchiveView.dp(context, 12), 0, MatchArchiveView.dp(context, 12), 0);
        TextView label = new ClubStyle.OpticalTitle(context);
        label.setText(title);
        label.setTextSize(metrics.setup(12));
        label.setTextColor(0xffaebbb2);
        label.setTypeface(ClubStyle.bold(context));
        label.setIncludeFontPadding(false);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setPadding(MatchArchiveView.dp(context, 14), 0, MatchArchiveView.dp(context, 14), 0);
        // The accessibility heading flag exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28) label.setAccessibilityHeading(true);
        int height = MatchArchiveView.dp(context, metrics.setup(23));
        row.addView(label, new LayoutParams(-1, height));
        row.setLayoutParams(new LayoutParams(-1, height));
        return row;
    }

    private void saveError() {
        new ClubDialog.Builder(getContext()).setTitle("PLAYER")
                .setMessage("Could not save this change. Please try again.")
                .setPositiveButton("OK", (dialog, which) -> {}).create().show();
    }

    private void deletePlayer(PlayerStats.Profile profile) {
        MatchArchiveView.hideInput(this);
        Context context = getContext();
        LinearLayout content = MatchArchiveView.column(context);
        PlayerNameView name = new PlayerNameView(
                context,
                displayName(profile.name),
                history.country(profile.name),
                19,
                history.flagsEnabled()
        );
        name.setContentDescription(profile.name);
        name.setMaxLines(1);
        name.setGravity(Gravity.CENTER);
        name.setBackgroundColor(0xff070909);
        content.addView(name, new LinearLayout.LayoutParams(
                -1, MatchArchiveView.dp(context, 48)));
        TextView note = MatchArchiveView.text(
                context,
                "Delete this player profile?\nSaved matches stay unchanged.",
                14,
                0xffaebbb2,
                false
        );
        note.setGravity(Gravity.CENTER);
        note.setPadding(
                MatchArchiveView.dp(context, 12),
                MatchArchiveView.dp(context, 14),
                MatchArchiveView.dp(context, 12),
                MatchArchiveView.dp(context, 12)
        );
        content.addView(note, new LinearLayout.LayoutParams(
                -1, -2));
        new ClubDialog.Builder(context).setTitle("DELETE PLAYER")
                .setView(content)
                .setNegativeButton("CANCEL", (dialog, which) -> {})
                .setPositiveButton("DELETE", (dialog, which) -> scheduleRemoval(profile))
                .create().show();
    }

    /**
     * Commits any earlier pending removal first, so starting a second deletion saves the first at
     * once. The five-second window uses elapsedRealtime, so changing the wall clock does not
     * stretch or cut it. The row is found by the profile key set as its tag in addPlayerRow.
     */
    private void scheduleRemoval(PlayerStats.Profile profile) {
        commitPendingRemoval(false);
        pendingRemoval = profile;
        removalDeadline = SystemClock.elapsedRealtime() + 5000L;
        View row = body.findViewWithTag(profile.key);
        showRemovalNotice();
        LibraryRemovalMotion.remove(body, row, () -> {
            if (refreshLibrary != null) refreshLibrary.run();
            finishMatchRemovalMotion();
        });
    }

    private void showRemovalNotice() {
        if (pendingRemoval == null) return;
        if (removalNotice != null && removalNotice.getParent() == this) {
            removeView(removalNotice);
        }
        LandscapeMetrics metrics = LandscapeMetrics.from(getContext());
        String profileKey = pendingRemoval.key;
        // The label must be child 0 and the undo button child 1. updateRemovalNotice reads the
        // button by that index.
        LinearLayout notice = new MatchArchiveView.RemovalNotice(getContext());
        notice.setTag("player-removal-undo");
        TextView label = new ClubStyle.OpticalTitle(getContext());
        label.setText("REMOVED  \u00b7  " + displayName(pendingRemoval.name));
        label.setTextSize(metrics.content(12));
        label.setTextColor(0xffaebbb2);
        label.setTypeface(ClubStyle.regular(getContext()));
        label.setIncludeFontPadding(false);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setGravity(Gravity.CENTER);
        notice.addView(label, new LinearLayout.LayoutParams(
                0,
                -1,
                1
        ));
        notice.setContentDescription("Removed player "
                + displayName(pendingRemoval.name));
        notice.addView(MatchArchiveView.removalUndoButton(
                getContext(),
                metrics.contentScale,
                () -> {
                    // profileKey is captured per notice. A tap on a notice for an earlier removal
                    // cannot cancel a newer one.
                    if (pendingRemoval == null
                            || !profileKey.equals(pendingRemoval.key)) return;
                    // The tick may not have fired yet when the deadline passes, so a late tap
                    // commits instead of restoring.
                    if (SystemClock.elapsedRealtime() >= removalDeadline) {
                        commitPendingRemoval(true);
                        return;
                    }
                    LibraryRemovalMotion.cancel(body);
                    removeCallbacks(removalTick);
                    pendingRemoval = null;
                    if (removalNotice != null && removalNotice.getParent() == this) {
                        removeView(removalNotice);
                    }
                    removalNotice = null;
                    if (refreshLibrary != null) refreshLibrary.run();
                    LibraryRemovalMotion.reveal(
                            body,
                            body.findViewWithTag(profileKey),
                            this::finishMatchRemovalMotion);
                }),
                new LinearLayout.LayoutParams(unit(88), -1));
        removalNotice = notice;
        addView(notice, MatchArchiveView.removalNoticeBounds(getContext()));
        updateRemovalNotice();
    }

    private void updateRemovalNotice() {
        // Drops any queued tick first, so repeated calls never stack several callbacks.
        removeCallbacks(removalTick);
        if (pendingRemoval == null) return;
        long remaining = removalDeadline - SystemClock.elapsedRealtime();
        if (remaining <= 0) {
            commitPendingRemoval(true);
            return;
        }
        if (removalNotice instanceof LinearLayout) {
            Button undo = (Button) ((LinearLayout) removalNotice).getChildAt(1);
            // Rounds up, so the label never shows 0s while time remains. For example, 4001 ms
            // shows 5s and 1 ms shows 1s.
            long seconds = (remaining + 999L) / 1000L;
            undo.setText(seconds + "s");
            undo.setContentDescription("Restore player "
                    + displayName(pendingRemoval.name)
                    + ", " + seconds + " seconds remaining");
        }
        // Waits at most the time left, so the last tick lands on the deadline. For example, 350 ms
        // remaining posts a 350 ms delay, then commits.
        postDelayed(removalTick, Math.min(1000L, remaining));
    }

    /**
     * Only one removal is ever pending. pendingRemoval is cleared before the null check, so a
     * second call, from a tick, undo or new deletion, does nothing. refreshAfterSave is false when
     * a new deletion forces the commit, because that deletion's motion refreshes the library
     * itself.
     */
    private void commitPendingRemoval(boolean refreshAfterSave) {
        removeCallbacks(removalTick);
        PlayerStats.Profile profile = pendingRemoval;
        pendingRemoval = null;
        if (profile == null) return;
        if (removalNotice != null && removalNotice.getParent() == this) {
            removeView(removalNotice);
        }
        removalNotice = null;
        // Keep the row hidden until the deletion is saved and projected, or fails.
        playerRemovalsInFlight.add(profile.key);
        history.deleteProfileAsync(profile.name, error -> {
            if (error != null) {
                // The key leaves the in-flight set before the attach check, so a detached view
                // does not keep hiding the row.
                playerRemovalsInFlight.remove(profile.key);
                if (!isAttachedToWindow()) return;
                saveError();
                if (refreshAfterSave && library && refreshLibrary != null) {
                    refreshLibrary.run();
                }
                return;
            }
            projectSavedPlayers(projectionError -> {
                if (projectionError != null) {
                    saveError();
                } else {
                    // The key leaves the in-flight set only once the projection succeeds. A
                    // comparison selection that pointed at the deleted player is dropped.
                    playerRemovalsInFlight.remove(profile.key);
                    if (profile.key.equals(first)) first = null;
                    if (profile.key.equals(second)) second = null;
                    if (refreshAfterSave && library && refreshLibrary != null) {
                        refreshLibrary.run();
                    }
                }
            });
        });
    }

    /** Projects the saved book, retrying once if the source changed meanwhile. */
    private void projectSavedPlayers(Consumer<String> listener) {
        projectSavedPlayers(listener, 0);
    }

    /**
     * Guards against publishing a projection of a book that changed while it ran. waitingFor
     * records which source the caller saw. A newer deferredBook, or a replaced sourceBook, means
     * the result is stale. The first attempt starts over once with resolveAttempts set to 1. The
     * second publishes what it got and projects the newer book in the background.
     */
    private void projectSavedPlayers(Consumer<String> listener, int resolveAttempts) {
        PlayerStats.Book waitingFor = sourceBook;
        PlayerStats.Book projecting = deferredBook == null ? sourceBook : deferredBook;
        history.projectAsync(projecting, (projected, error) -> {
            if (!isAttachedToWindow()) return;
            if (error != null) {
                listener.accept(error);
                return;
            }
            // A deferredBook that arrived during the projection takes precedence over a replaced
            // sourceBook. Identity comparison is used, so an equal but distinct book still counts
            // as a change.
            PlayerStats.Book updated = deferredBook != null
                    && deferredBook != projecting
                    ? deferredBook
                    : sourceBook != waitingFor
                    ? sourceBook
                    : projecting;
            if (updated != projecting && resolveAttempts == 0) {
                // Do not publish projected state that no longer describes the
                // latest book. Bound this to one extra projection.
                projectSavedPlayers(listener, 1);
                return;
            }
            // On the second attempt, book holds the projection of projecting while sourceBook
            // already names updated. The follow-up projection below replaces book only if
            // sourceBook is still that same object when it finishes.
            sourceBook = updated;
            deferredBook = null;
            refreshDeferred = false;
            book = projected;
            presentation = history.viewSnapshot(book);
            directory = presentation.directory;
            playerNumbers = presentation.numbers;
            // The listener runs only after book, presentation, directory and playerNumbers
            // describe the same projection. Callbacks after detach return earlier without calling
            // it.
            listener.accept(null);
            if (updated != projecting) {
                PlayerStats.Book latest = updated;
                history.projectAsync(updated, (later, laterError) -> {
                    if (isAttachedToWindow() && laterError == null
                            && sourceBook == latest) {
                        updateBook(later);
                    }
                });
            }
        });
    }

    private boolean playerLocked(PlayerStats.Profile profile) {
        if (profile == null) return false;
        // Checks the name as a one-player group against the plan's new-player rule.
        String blocked = history.newPlayersError(new String[][]{
                {profile.name}
        });
        if (blocked == null) return false;
        AppNotice.show(getContext(), blocked);
        return true;
    }

    private void editPlayer(PlayerStats.Profile profile) {
        // A null profile means creating a player, and playerLocked lets null through. A limit of 0
        // or less means no cap.
        if (playerLocked(profile)) return;
        // Cap only creation; editing an existing player stays allowed.
        if (profile == null && history.playerLimit() > 0
                && history.playerCount() >= history.playerLimit()) {
            AppNotice.show(getContext(), PlanPolicy.current().playerLimitMessage());
            return;
        }
        MatchArchiveView.hideInput(this);
        // Only one editor dialog is open at a time.
        if (playerEditor != null) playerEditor.dialog.dismiss();
        playerEditor = new PlayerEditor(profile);
        playerEditor.open();
    }

    /**
     * Scales setup pixels by the landscape metrics before converting dp to pixels.
     */
    private int unit(int setupPixels) {
        return MatchArchiveView.dp(getContext(),
                LandscapeMetrics.from(getContext()).setup(setupPixels));
    }

    private PlayerStats.Book statisticsBook() {
        // periodBook is used only when it was derived from the current book, judged by identity.
        // Otherwise the full book is shown.
        return periodSource == book && periodBook != null ? periodBook : book;
    }
}
