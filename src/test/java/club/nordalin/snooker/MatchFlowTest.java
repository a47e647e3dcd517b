/*
 * Drives MainActivity under Robolectric on a landscape tablet configuration, reaching views by
 * tag, content description or button text. Each step is checked by reading the current engine's
 * state and the last journaled command from CloudSync's store. Every interaction helper ends with
 * settle, which advances the main looper by one second so that posted work, dialogs and state
 * updates land before the assertions. The dialog helpers always read the latest ShadowDialog, so a
 * test must open a dialog before calling shown, positive or spinner. The three tests cover a
 * singles match ended by an awarded frame, a doubles match using each dialog including a stale
 * foul entry, and a shoot-out run on its clocks into the blue-ball tiebreak.
 */
package club.nordalin.snooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Part 2 of MainActivity from the app's start: a match set up, scored, corrected and ended, and
 * each dialog's command reaching the engine through the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MatchFlowTest {
    /**
     * Set by start; every helper that searches decor needs start to have run earlier in the same
     * test.
     */
    private MainActivity activity;
    private View decor;

    @Test
    public void matchIsSetUpScoredCorrectedAndEnded() throws Exception {
        start();
        setUp(false, "Ann", "Bob");
        // A single tap on fewer frames makes this a best-of-one match, which the frame award at
        // the end relies on to end the match.
        click(decor, "setup-frames-fewer");
        click(decor, "setup-start");
        assertNotNull(decor.findViewWithTag("match-screen"));

        click(decor, "match-play");
        click(decor, "match-pot-1");
        click(decor, "match-pot-7");
        // A red and a black: 1 + 7 = 8 for Ann.
        assertScores(8, 0);
        click(decor, "match-foul");
        click(shown(), "foul-penalty-4");
        // The foul dialog's four-point button is journaled as QUICK_FOUL_V2 and credits the
        // opponent, giving 8:4.
        assertEquals("QUICK_FOUL_V2", lastCommand());
        assertScores(8, 4);
        // Tapping Bob's card puts him at the table, as currentPlayer 1 shows.
        tapCard("Bob, 4 points");
        assertEquals(1, state().currentPlayer);
        show(() -> activity.showFreeBall());
        // The button is tapped twice before FREE_BALL reaches the journal; the free ball then adds
        // one point to Bob, taking him from 4 to 5.
        click(shown(), "free-ball-3");
        click(shown(), "free-ball-3");
        assertEquals("FREE_BALL", lastCommand());
        assertScores(8, 5);
        // A pink takes Bob from 5 to 11, and UNDO takes him back to 5.
        click(decor, "match-pot-6");
        assertScores(8, 11);
        click(decor, "match-undo");
        assertEquals("UNDO", lastCommand());
        assertScores(8, 5);

        // Bob misses; the score screen's statistics count from the saved history, misses included.
        tapCard("Ann, 8 points");
        // The statistics page is built off the main thread, so the test waits for it with
        // awaitView instead of settle alone.
        show(described(decor, "Match statistics")::performClick);
        awaitView("match-statistics-page");
        // PLAYER TIMING is two pages back from the first.
        show(described(decor, "Previous statistics page")::performClick);
        show(described(decor, "Previous statistics page")::performClick);
        // The first figure is Ann's and the second is Bob's; Bob's two include the miss entered by
        // the card tap.
        assertEquals(List.of("3", "2"), figures("statistics-row:TOTAL SHOTS"));
        // Back closes the statistics page, returning to the match screen so the controls can be
        // opened.
        activity.onBackPressed();
        settle();

        // EDIT SCORE from the controls corrects both scores.
        click(decor, "match-controls-open");
        show(described(shown(), "Edit score")::performClick);
        // The dialog's EditTexts are found in layout order, so index 0 is the first player's score
        // and index 1 the second's.
        List<EditText> fields = all(shown(), EditText.class);
        fields.get(0).setText("20");
        fields.get(1).setText("10");
        positive();
        assertEquals("CORRECT_SCORE", lastCommand());
        assertScores(20, 10);

        // The frame is awarded; in a best of one that ends the match.
        show(() -> activity.showFinish(false));
        // Winner 0 and the positive button award the frame. In a best of one this replaces the
        // match screen with the saved result.
        click(shown(), "finish-winner-0");
        positive();
        assertEquals("AWARD_FRAME", lastCommand());
        View result = decor.findViewWithTag("saved-match-result");
        assertNull(decor.findViewWithTag("match-screen"));
        // Each assertion message names the description it looked for, so a failure shows which
        // text is missing.
        for (String shows : new String[] {"Ann, 20 points", "Bob, 10 points", "Ann, frames won: 1"}) {
            assertNotNull(shows, described(result, shows));
        }
        // Its statistics offer the match log, as the archive's do.
        show(described(result, "Match statistics")::performClick);
        awaitView("match-statistics-page");
        assertNotNull(described(decor, "Match log"));
    }

    @Test
    public void dialogsSendTheirCommandsAndStaleEntriesAreRefused() throws Exception {
        start();
        // Doubles gives four name slots, and the fourth repeats the first name.
        setUp(true, "Ann", "Bob", "Cy", "Ann");
        click(decor, "setup-start");
        // A duplicate name is refused at setup.
        assertNull(decor.findViewWithTag("match-screen"));
        // Renaming slot 3 removes the duplicate, so the same start button now opens the match
        // screen.
        name(3, "Di");
        click(decor, "setup-start");
        assertNotNull(decor.findViewWithTag("match-screen"));
        click(decor, "match-play");
        // With the tray's FREE BALL on, a colour tapped is the nominated free ball.
        click(decor, "match-free-ball");
        // Pot 3 is journaled as FREE_BALL instead of POT and scores one point, giving 1:0.
        click(decor, "match-pot-3");
        assertEquals("FREE_BALL", lastCommand());
        assertScores(1, 0);

        show(() -> activity.showPenalty(0));
        // The spinners are set by position, not by label. With positions 1 and 2 the penalty adds
        // 5 to the other side: 1:5.
        spinner("penalty-points").setSelection(1);
        spinner("penalty-reason").setSelection(2);
        positive();
        assertEquals("PENALTY", lastCommand());
        assertScores(1, 5);

        show(() -> activity.showDoublesFoul());
        ((CheckBox) shown().findViewWithTag("doubles-again")).setChecked(true);
        positive();
        assertEquals("DOUBLES_FOUL", lastCommand());
        assertScores(1, 9);

        show(() -> activity.showPlayerFlags(0));
        ListView countries = all(shown(), ListView.class).get(0);
        // A click on position 1 of the first ListView selects a country at once, with no confirm
        // button, and journals SET_PLAYER_FLAGS.
        countries.performItemClick(null, 1, 1);
        settle();
        assertEquals("SET_PLAYER_FLAGS", lastCommand());
        assertTrue(!state().playerCountries[0].isEmpty());

        // A foul entry goes stale once the state moved past it.
        click(decor, "match-foul");
        // The foul dialog's view is kept so that it can be tapped after the state has moved on.
        View foul = shown();
        click(decor, "match-pot-1");
        // The pot already changed the state, so this late penalty is refused: the journal still
        // ends with POT and the score stays 2:9.
        click(foul, "foul-penalty-4");
        assertEquals("POT", lastCommand());
        assertScores(2, 9);

        // The correction leaves level scores on the black, so the black is re-spotted.
        show(() -> activity.showCorrection());
        List<EditText> fields = all(shown(), EditText.class);
        // The correction dialog opens prefilled with the current score, so the first field holds
        // Ann's 2.
        assertEquals("2", fields.get(0).getText().toString());
        fields.get(0).setText("30");
        fields.get(1).setText("30");
        fields.get(2).setText("0");
        // Level at 30:30 with phase position 3 puts the engine in RESPOT_PENDING and not in a won
        // frame.
        spinner("correction-phase").setSelection(3);
        positive();
        assertEquals("CORRECT", lastCommand());
        assertEquals(MatchEngine.Phase.RESPOT_PENDING, state().phase);

        click(decor, "match-starter");
        // The starter choice journals RESPOT_START and hands the re-spotted black to player 1.
        click(shown(), "starter-1");
        assertEquals("RESPOT_START", lastCommand());
        assertEquals(1, state().currentPlayer);

        click(decor, "match-controls-open");
        show(described(shown(), "End match")::performClick);
        // Ending the match with winner 1 journals END_MATCH and leaves the saved result on screen.
        click(shown(), "finish-winner-1");
        positive();
        assertEquals("END_MATCH", lastCommand());
        assertEquals(1, state().matchWinner);
        assertNotNull(decor.findViewWithTag("saved-match-result"));
    }

    @Test
    public void shootOutRunsOnItsClocksIntoTheBlueBallTiebreak() throws Exception {
        start();
        setUp(false, "Ann", "Bob");
        // The SHOOT-OUT mode button has no tag and is found by its label.
        show(text(decor, "SHOOT-OUT")::performClick);
        click(decor, "setup-start");
        assertEquals(MatchEngine.Mode.SHOOT_OUT, state().mode);

        // Ann's shot clock runs out: the prompt takes the referee's time foul.
        shotBand();
        // Tapping the band starts play, and the shot clock starts with it.
        assertEquals("PLAY", lastCommand());
        assertTrue(state().shotClockRunning);
        // Sixteen seconds of looper time outrun the shot clock, so the timeout prompt shows
        // without a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(dialog().isShowing());
        // Choosing 4 POINTS journals TIME_FOUL_POINTS and credits Bob: 0:4.
        show(text(shown(), "4 POINTS")::performClick);
        assertEquals("TIME_FOUL_POINTS", lastCommand());
        assertScores(0, 4);

        // Bob's shot is played (the shot key), then he fouls: the timed foul hands the table over.
        shotBand();
        // Key 8 marks the shot as in progress. A foul with the clock running is then journaled as
        // TIMED_QUICK_FOUL_V2, which gives Ann 4 and returns the table to her.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8));
        settle();
        assertTrue(state().shotInProgress);
        click(decor, "match-foul");
        click(shown(), "foul-penalty-4");
        assertEquals("TIMED_QUICK_FOUL_V2", lastCommand());
        assertScores(4, 4);
        assertEquals(0, state().currentPlayer);

        // The frame clock runs out level: the blue ball decides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals("FRAME_TIME_EXPIRED", lastCommand());
        click(decor, "match-tiebreak");
        click(decor, "match-starter");
        click(shown(), "starter-0");
        assertEquals("BLUE_START", lastCommand());
        // The roles board is encoded from the current engine and decoded again, so its mode and
        // decision kind show what a remote board would receive.
        PhoneRemoteBoard board = PhoneRemoteBoardCodec.read(
                activity.rolesBoard(CloudSync.peek().store.currentEngine()));
        assertEquals("SHOOT_OUT:BLUE_SHOOTOUT", board.mode + ":" + board.details.decisionKind);
        // A potted blue is journaled as BLUE_ATTEMPT_V2. The miss only leaves a decision pending,
        // and confirming it journals CONFIRM_BLUE_RESULT with Ann's 4 + 5 = 9 and the match won by
        // player 0.
        click(decor, "match-blue-pot");
        assertEquals("BLUE_ATTEMPT_V2", lastCommand());
        click(decor, "match-blue-miss");
        assertTrue(state().frameDecisionPending);
        click(decor, "match-blue-confirm");
        assertEquals("CONFIRM_BLUE_RESULT", lastCommand());
        assertScores(9, 4);
        assertEquals(0, state().matchWinner);
        assertNotNull(decor.findViewWithTag("saved-match-result"));
    }

    /** Statistics are read off the main thread; waits until the view tagged so is shown. */
    private void awaitView(String tag) throws InterruptedException {
        // Up to 200 rounds of 25 ms of real sleep, each followed by a second of looper time; this
        // gives the worker thread real time and lets its result be posted. The final assertion
        // fails the test if the view never appears.
        for (int i = 0; i < 200 && decor.findViewWithTag(tag) == null; i++) {
            Thread.sleep(25);
            settle();
        }
        assertNotNull(decor.findViewWithTag(tag));
    }

    /** The two players' figures of a statistics row. */
    private List<String> figures(String tag) {
        List<TextView> texts = all(decor.findViewWithTag(tag), TextView.class);
        // A row's TextViews come in layout order, and the one between the two players' figures is
        // skipped.
        return List.of(texts.get(0).getText().toString(), texts.get(2).getText().toString());
    }

    /** The button labelled text. */
    private static Button text(View root, String text) {
        for (Button button : all(root, Button.class)) {
            // contentEquals compares the label as a CharSequence, and only an exact match counts.
            if (text.contentEquals(button.getText())) return button;
        }
        throw new AssertionError("No button " + text);
    }

    /** Taps the shot band of the player at the table once it offers the shot clock. */
    private void shotBand() {
        for (TimedShotView band : all(decor, TimedShotView.class)) {
            // Only the band of the player at the table is both shown and clickable, so the first
            // such band is tapped; if none is, the test fails.
            if (band.isShown() && band.isClickable()) {
                band.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("No shot band to start");
    }

    private void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // The launcher intent starts the activity as the home screen would. The offline welcome
        // choice is tapped only when it is shown.
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle();
        decor = activity.getWindow().getDecorView();
        if (decor.findViewWithTag("welcome-continue-offline") != null) {
            click(decor, "welcome-continue-offline");
        }
    }

    /** NEW MATCH on home, then the names typed through the setup keyboard. */
    private void setUp(boolean doubles, String... names) {
        show(described(decor, "NEW MATCH")::performClick);
        assertNotNull(decor.findViewWithTag("setup-page"));
        // Doubles is chosen before the names, so slots beyond 1 exist when name fills them.
        if (doubles) click(decor, "setup-doubles");
        for (int slot = 0; slot < names.length; slot++) name(slot, names[slot]);
    }

    private void name(int slot, String name) {
        click(decor, "setup-name-" + slot);
        SetupKeyboardView keyboard = (SetupKeyboardView) decor.findViewWithTag("setup-keyboard");
        // The name is set directly into the keyboard's editor, and Done commits it to the slot.
        keyboard.editor().setText(name);
        described(keyboard, "Done").performClick();
    }

    /** Taps the clickable one of the board's views described so. */
    private void tapCard(String description) {
        ArrayList<View> found = new ArrayList<>();
        decor.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Other views can carry the same description, so only clickable ones are kept; if none is
        // left, get(0) throws.
        found.removeIf(view -> !view.isClickable());
        found.get(0).performClick();
        settle();
    }

    private static View described(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Returns null when nothing matches. assertNotNull can then report an absent view, while a
        // direct performClick on the result throws.
        return found.isEmpty() ? null : found.get(0);
    }

    private static void show(Runnable dialog) {
        dialog.run();
        settle();
    }

    private static void click(View root, String tag) {
        root.findViewWithTag(tag).performClick();
        settle();
    }

    private static AlertDialog dialog() {
        // Asserts that the latest dialog is still showing, so a dismissed dialog fails the test
        // instead of being read; the cast fails for a dialog that is not an AlertDialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The views of the dialog shown last. */
    private static View shown() {
        return dialog().getWindow().getDecorView();
    }

    private static void positive() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static Spinner spinner(String tag) {
        return (Spinner) shown().findViewWithTag(tag);
    }

    /**
     * Depth-first, the root before its children and the children in order, so the list follows
     * layout order; figures and the EditText indexes rely on this.
     */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private static MatchEngine.State state() throws Exception {
        // Read from the store's current engine, not from the screen, so the state checked is the
        // one the journal produced.
        return CloudSync.peek().store.currentEngine().getState();
    }

    /** The type of the command the store journaled last for the current match. */
    private static String lastCommand() throws Exception {
        SyncStore store = CloudSync.peek().store;
        List<SyncStore.Command> journal = store.session(store.currentId()).journal;
        // Only the newest entry is read, so a refused command leaves the previous type in place;
        // the stale-foul check relies on this. An empty journal throws.
        return journal.get(journal.size() - 1).type;
    }

    private static void assertScores(int first, int second) throws Exception {
        // Both scores are joined into one string so that a failure shows the whole score, as in
        // 8:4.
        assertEquals(first + ":" + second, state().scores[0] + ":" + state().scores[1]);
    }

    private static void settle() {
        // Each call advances looper time by a second, so clocks driven by posted timers move on
        // with every helper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
