/*
 * Builds the marker remote screen: a read-only strip of the official score at the top, then a
 * scrolling input area of observation-player, flag, pot, safety, foul and miss buttons, then a
 * correction bar, a message line and a footer with the last entry and the connection. The host
 * pushes a Snapshot and a MarkerUiState through update(), which repaints every control from them.
 * Taps build a local MarkerDraft that shadows state.draft until a callback completion finds the
 * host's draft equal to it. draftRevision makes late completions harmless, saving locks input
 * while a record is in flight, and foulDialog tracks the single open foul prompt.
 */
package club.nordalin.snooker;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumMap;
import java.util.Locale;
import java.util.UUID;

/**
 * The only constructor needs a Callback, so this view cannot be inflated from layout XML; the lint
 * check for standard view constructors is suppressed for that reason.
 */
@SuppressLint("ViewConstructor")
public final class MarkerView extends LinearLayout {
  /**
   * Drives the connection label text and colour, the retry button, the official-score caption and,
   * for REVOKED, whether any input is allowed.
   */
  public enum Connection { WAITING, LIVE, OFFLINE, CORRECTION, REVOKED, FINISHED }

  /**
   * Host hooks for every user action. Methods that take a Runnable must call it once the host has
   * handled the change, because MarkerView only clears its local draft or its saving flag inside
   * that completion.
   */
  public interface Callback {
    void back();
    default void history() {}
    default void switchMatch() {}
    default void chooseFrame() {}
    void retry();
    void draftChanged(@NonNull MarkerDraft draft);
    void selectObservationPlayer(int side);
    void commit(@NonNull MarkerDraft draft);
    void cancelEdit();
    void edit(@NonNull UUID observationId);
    void retract(@NonNull UUID observationId);

    /**
     * The default form runs the completion straight away, so draftComplete sees whatever state the
     * host has pushed by then; if the host has not yet updated, the local draft stays in place.
     */
    default void draftChanged(@NonNull MarkerDraft draft, @NonNull Runnable complete) {
      draftChanged(draft);
      complete.run();
    }

    default void selectObservationPlayer(int side, @NonNull Runnable complete) {
      selectObservationPlayer(side);
      complete.run();
    }

    /**
     * By default a record is treated as a draft change followed by a commit, and it completes
     * synchronously.
     */
    default void record(@NonNull MarkerDraft draft, @NonNull Runnable complete) {
      draftChanged(draft);
      commit(draft);
      complete.run();
    }
  }

  /**
   * Immutable presentation of the official match. Arrays are copied and null strings become "", so
   * the getters always return non-null text.
   */
  public static final class Snapshot {
    public final UUID matchId;
    public final String mode;
    public final String displayId;
    private final String[] names;
    private final String[] countries;
    public final boolean flagsEnabled;
    public final int frame;
    private final int[] points;
    private final int[] frames;
    public final int currentPlayer;
    public final String status;
    public final long revision;
    public final String context;

    public Snapshot(@NonNull UUID matchId, @Nullable String displayId, @NonNull String[] names,
        @NonNull String[] countries, boolean flagsEnabled, int frame, @NonNull int[] points,
        @NonNull int[] frames, int currentPlayer, @Nullable String status, long revision,
        @Nullable String context) {
      this(matchId, displayId, names, countries, flagsEnabled, frame, points, frames, currentPlayer,
          status, revision, context, "SNOOKER");
    }

    /**
     * Validation allows only the three listed modes, exactly two entries in each per-player array,
     * currentPlayer from -1 to 1, and a non-negative frame and revision; anything else throws
     * IllegalArgumentException.
     */
    public Snapshot(@NonNull UUID matchId, @Nullable String displayId,
        @NonNull String[] names, @NonNull String[] countries, boolean flagsEnabled,
        int frame, @NonNull int[] points, @NonNull int[] frames, int currentPlayer,
        @Nullable String status, long revision, @Nullable String context,
        @NonNull String mode) {
      if (mode == null
          || !mode.matches("SNOOKER|SHOOT_OUT|SNOOKER_900")) {
        throw new IllegalArgumentException("Invalid marker mode");
      }
      this.mode = mode;
      if (matchId == null || names == null || names.length != 2
          || countries == null || countries.length != 2
          || points == null || points.length != 2
          || frames == null || frames.length != 2 || currentPlayer < -1 || currentPlayer > 1
          || revision < 0 || frame < 0) {
        throw new IllegalArgumentException("Invalid marker match presentation");
      }
      this.matchId = matchId;
      this.displayId = clean(displayId);
      // Copying keeps later writes to the caller's arrays from changing a snapshot the view is
      // already showing.
      this.names = names.clone();
      this.countries = countries.clone();
      for (int i = 0; i < 2; i++) {
        this.names[i] = clean(this.names[i]); this.countries[i] = clean(this.countries[i]);
      }
      this.points = points.clone(); this.frames = frames.clone();
      this.flagsEnabled = flagsEnabled; this.frame = frame;
      this.currentPlayer = currentPlayer; this.status = clean(status);
      this.revision = revision; this.context = clean(context);
    }

    /**
     * The side index is used directly, so a side outside 0 and 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    @NonNull public String name(int side) { return names[side]; }
    @NonNull public String country(int side) { return countries[side]; }
    public int points(int side) { return points[side]; }
    public int frames(int side) { return frames[side]; }
    /**
     * One leading "#" is stripped and one added back, so "12" and "#12" both give "#12", while an
     * empty display ID gives "MATCH".
     */
    @NonNull public String matchLabel() {
      return displayId.isEmpty() ? "MATCH"
          : "#" + displayId.replaceFirst("^#", "");
    }
  }

  /**
   * Host-side marker state. canEdit and canCommit combine these flags with the snapshot to decide
   * whether any input is accepted.
   */
  public static final class MarkerUiState {
    @Nullable public final MarkerDraft draft; @NonNull public final Connection connection;
    public final int pending; @NonNull public final String message;
    public final boolean editable; public final boolean canSubmit;
    public final boolean canChoosePlayer;
    public final boolean busy; public final boolean review;
    @Nullable public final UUID editingId; @Nullable public final LastEntry lastEntry;
    @NonNull public final String draftFrameLabel;
    public final boolean contextReview;
    public final boolean contextConfirmed;

    /**
     * Short form that uses the default frame label "FRAME NOT CHECKED" and leaves context review
     * and confirmation off.
     */
    public MarkerUiState(@Nullable MarkerDraft draft, @NonNull Connection connection,
        int pending, @Nullable String message, boolean editable, boolean canSubmit,
        boolean canChoosePlayer, boolean busy, boolean review,
        @Nullable UUID editingId, @Nullable LastEntry lastEntry) {
      this(draft, connection, pending, message, editable, canSubmit, canChoosePlayer, busy,
          review, editingId, lastEntry, "FRAME NOT CHECKED", false, false);
    }

    public MarkerUiState(@Nullable MarkerDraft draft, @NonNull Connection connection,
        int pending, @Nullable String message, boolean editable, boolean canSubmit,
        boolean canChoosePlayer, boolean busy, boolean review,
        @Nullable UUID editingId, @Nullable LastEntry lastEntry,
        @Nullable String draftFrameLabel, boolean contextReview, boolean contextConfirmed) {
      // Only the connection and the pending count are checked; null message or label text becomes
      // "".
      if (connection == null || pending < 0) {
        throw new IllegalArgumentException("Invalid marker UI state");
      }
      this.draft = draft; this.connection = connection; this.pending = pending;
      this.message = clean(message); this.editable = editable;
      this.canSubmit = canSubmit; this.canChoosePlayer = canChoosePlayer; this.busy = busy;
      this.review = review; this.editingId = editingId;
      this.lastEntry = lastEntry; this.draftFrameLabel = clean(draftFrameLabel);
      this.contextReview = contextReview; this.contextConfirmed = contextConfirmed;
    }
  }

  /**
   * The most recent saved observation, shown in the footer as "LAST · " plus its caption, with its
   * edit and undo buttons gated by the two flags.
   */
  public static final class LastEntry {
    @NonNull public final UUID id; @NonNull public final String caption;
    public final boolean canEdit; public final boolean canRetract;
    public LastEntry(@NonNull UUID id, @Nullable String caption, boolean canEdit,
        boolean canRetract) {
      if (id == null) throw new IllegalArgumentException("Observation ID required");
      this.id = id; this.caption = clean(caption);
      this.canEdit = canEdit; this.canRetract = canRetract;
    }
  }

  // Read-only copy of the official score: names on top with frames centred,
  // points below, status underneath.
  static final class ReadOnlyStrip extends LinearLayout {
    /**
     * Each host keeps one PlayerNameView, which is replaced rather than updated whenever the
     * players' identity changes.
     */
    private final FrameLayout[] nameHosts = new FrameLayout[2];
    private final PlayerNameView[] names = new PlayerNameView[2];
    private final ScoreNumberView[] points = new ScoreNumberView[2];
    private final ScoreNumberView[] frames = new ScoreNumberView[2];
    private final View[] pointers = new View[2];
    private final TextView frame;
    private final TextView status;

    ReadOnlyStrip(@NonNull Context context) {
      super(context);
      setOrientation(VERTICAL);
      setBaselineAligned(false);
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      // Two rows of equal weight: names with the frame score in a fixed centre column, then points
      // with the frame number in a matching centre column. The status line sits below them at a
      // fixed height.
      MarkerLayout metrics = new MarkerLayout(context);
      LinearLayout names = line(context);
      LinearLayout readouts = line(context);
      addView(names, new LayoutParams(-1, 0, 1f));
      addView(readouts, new LayoutParams(-1, 0, 1f));
      LinearLayout frames = line(context);
      frames.setGravity(Gravity.CENTER);
      frames.setBackgroundColor(0xFF145E42);
      // The same width is used for the frames column in the top row and the frame-label host in
      // the bottom row, so the two centre columns line up.
      int centreWidth = MatchArchiveView.dp(context, metrics.content(90));
      for (int index = 0; index < 2; index++) {
        final int side = index;
        nameHosts[side] = new FrameLayout(context);
        nameHosts[side].setTag("marker-official-name:" + side);
        nameHosts[side].setBackgroundColor(0xFF070909);
        points[side] = new ScoreNumberView(context, 0xFFEFE7D1);
        points[side].setTag("marker-official-points:" + side);
        points[side].setTextSizing(.78f, metrics.content(28));
        points[side].setMinimumDigits(2);
        // Turn marker drawn only while the view is selected: a triangle whose tip points towards
        // the centre of the strip. For side 0 in a 30×60 view, size = 30×0.32 = 9.6 and the path
        // runs (5.4, 20.4) → (24.6, 30) → (5.4, 39.6), pointing right; side 1 negates the tip and
        // so points left.
        View pointer = new View(context) {
          private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

          @Override protected void onDraw(@NonNull Canvas canvas) {
            if (!isSelected()) return;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float size = Math.min(getWidth(), getHeight()) * .32f;
            Path path = new Path();
            float tip = side == 0 ? size : -size;
            path.moveTo(cx - tip, cy - size); path.lineTo(cx + tip, cy);
            path.lineTo(cx - tip, cy + size); path.close();
            ink.setColor(0xFF77BB91);
            canvas.drawPath(path, ink);
          }
        };
        pointers[side] = pointer; pointers[side].setTag("marker-official-turn:" + side);
        this.frames[side] = new ScoreNumberView(context, 0xFFEFE7D1);
        this.frames[side].setTag("marker-official-frames:" + side);
        this.frames[side].setTextSizing(.77f, metrics.content(22));
        frames.addView(this.frames[side], new LayoutParams(0, -1, 1f));
        // The dash is added only after side 0, which gives the order frames0 – frames1.
        if (side == 0) {
          TextView dash = text(context, "–", 13, 0xFFEFE7D1, true);
          dash.setGravity(Gravity.CENTER);
          frames.addView(dash, new LayoutParams(MatchArchiveView.dp(context, 12f), -1));
        }
      }
      names.addView(nameHosts[0], new LayoutParams(0, -1, 1f));
      names.addView(frames, new LayoutParams(centreWidth, -1));
      names.addView(nameHosts[1], new LayoutParams(0, -1, 1f));
      for (int side = 0; side < 2; side++) {
        FrameLayout host = new FrameLayout(context);
        host.setBackgroundColor(0xFF070909);
        host.addView(points[side], new FrameLayout.LayoutParams(-1, -1));
        // Pointers are pinned to the outer edge of each points box: start for the left player, end
        // for the right.
        host.addView(pointers[side], new FrameLayout.LayoutParams(
            MatchArchiveView.dp(context, metrics.content(14)), -1,
            side == 0 ? Gravity.START : Gravity.END));
        readouts.addView(host, new LayoutParams(0, -1, 1f));
        if (side == 0) {
          FrameLayout frameHost = new FrameLayout(context);
          frameHost.setBackgroundColor(0xFF070909);
          readouts.addView(frameHost, new LayoutParams(centreWidth, -1));
        }
      }
      // The frame label goes into child 1 of the readouts row, which is the centre host added
      // right after side 0's points host; changing the add order would misplace it.
      frame = text(context, "FRAME", 10, 0xFFAEBBB2, true);
      frame.setTag("marker-official-frame"); frame.setTextSize(metrics.content(10));
      frame.setGravity(Gravity.CENTER);
      ((FrameLayout) readouts.getChildAt(1)).addView(frame,
          new FrameLayout.LayoutParams(-1, -1));
      points[0].pairWith(points[1]); this.frames[0].pairWith(this.frames[1]);
      status = text(context, "WAITING FOR MATCH", 10, 0xFFAEBBB2, true);
      status.setTag("marker-official-status");
      status.setTextSize(metrics.content(10));
      status.setGravity(Gravity.CENTER);
      status.setBackgroundColor(0xFF070909);
      LayoutParams statusButton = new LayoutParams(
          -1, MatchArchiveView.dp(context, metrics.content(20)));
      statusButton.leftMargin = statusButton.rightMargin =
          MatchArchiveView.dp(context, metrics.content(34));
      addView(status, statusButton);
      // Names are refitted on every relayout, such as a resize, because the fitted size depends on
      // the width.
      addOnLayoutChangeListener(
          (view, left, top, right, bottom, previousLeft, previousTop,
              previousRight, previousBottom) -> fitNames());
    }

    /**
     * Names, countries and the flag setting joined by newlines; "" stands for no snapshot. Name
     * views are rebuilt only when this changes, not on every score update.
     */
    @NonNull private String identity = "";

    void update(@Nullable Snapshot snapshot) {
      String nextIdentity = snapshot == null ? ""
          : snapshot.name(0) + "\n" + snapshot.name(1) + "\n"
              + snapshot.country(0) + "\n" + snapshot.country(1) + "\n"
              + snapshot.flagsEnabled;
      // At construction both identity and the null-snapshot key are "", so the null check is what
      // builds the placeholder names the first time.
      if (!nextIdentity.equals(identity) || names[0] == null) {
        identity = nextIdentity;
        for (int side = 0; side < 2; side++) {
          nameHosts[side].removeAllViews();
          names[side] = new PlayerNameView(getContext(),
              snapshot == null ? "PLAYER " + (side + 1) : snapshot.name(side),
              snapshot == null ? "" : snapshot.country(side),
              new MarkerLayout(getContext()).content(13),
              snapshot != null && snapshot.flagsEnabled);
          // The left player's flag goes on the right, beside the centre column.
          names[side].setFlagOnRight(side == 0);
          nameHosts[side].addView(names[side], new FrameLayout.LayoutParams(-1, -1));
        }
        // Posted because new name views have zero width until laid out, and fitNames returns early
        // on zero width.
        post(this::fitNames);
      }
      for (int side = 0; side < 2; side++) {
        points[side].setDisplayValue(snapshot == null ? "—"
            : String.valueOf(snapshot.points(side)));
        frames[side].setDisplayValue(snapshot == null ? "—"
            : String.valueOf(snapshot.frames(side)));
        // The pointer shows only for the side equal to currentPlayer while the status reads "IN
        // PLAY" or "IN_PLAY"; currentPlayer -1 never matches either side.
        pointers[side].setSelected(snapshot != null
            && snapshot.currentPlayer == side
            && ("IN PLAY".equals(snapshot.status)
                || "IN_PLAY".equals(snapshot.status)));
        pointers[side].invalidate();
      }
      frame.setText(snapshot == null ? "FRAME" : MarkerPresentation.frameLabel(snapshot.frame));
      status.setText(snapshot == null ? "WAITING FOR MATCH"
          : MarkerPresentation.modeLabel(snapshot.mode) + " · " + snapshot.status);
      status.setTextColor(snapshot != null && "IN PLAY".equals(snapshot.status)
          ? 0xFF77BB91 : 0xFFAEBBB2);
      setContentDescription(snapshot == null ? "Waiting for official score"
          : "Official score, read only. " + snapshot.name(0) + " "
              + snapshot.points(0) + ", " + snapshot.name(1) + " "
              + snapshot.points(1) + ". Frames " + snapshot.frames(0)
              + " to " + snapshot.frames(1) + ". " + snapshot.status);
    }

    /**
     * Zeroes the shared size before reading each view's fittedTextSize, then applies the smaller
     * of the two fits to both, so the two names always render at one size.
     */
    private void fitNames() {
      if (names[0] == null || names[1] == null
          || names[0].getWidth() <= 0 || names[1].getWidth() <= 0) return;
      names[0].setPairTextSize(0f); names[1].setPairTextSize(0f);
      float size = Math.min(names[0].fittedTextSize(), names[1].fittedTextSize());
      names[0].setPairTextSize(size); names[1].setPairTextSize(size);
    }
  }

  /**
   * Button whose icon switches to a fixed disabled colour while disabled. enabledIconColor keeps
   * the requested colour so it can be restored when the view is enabled again.
   */
  private static final class MarkerAction extends SetupControls.CentredButton {
    private int enabledIconColor;

    MarkerAction(@NonNull Context context) { super(context); }

    @Override void iconColor(int color) {
      enabledIconColor = color;
      // super.iconColor is called directly so the disabled colour never overwrites
      // enabledIconColor.
      super.iconColor(isEnabled() ? color : 0xFF676B70);
    }

    /**
     * Runs on every enabled-state change, so toggling setEnabled alone keeps the icon colour in
     * step.
     */
    @Override protected void drawableStateChanged() {
      super.drawableStateChanged();
      super.iconColor(isEnabled() ? enabledIconColor : 0xFF676B70);
    }
  }

  private final Callback callback;
  /**
   * "" until server() is called, then "NL" or "RU", shown as SERVER 1 or SERVER 2 respectively.
   */
  @NonNull private String node = "";
  private final MarkerLayout metrics;
  private final ReadOnlyStrip strip;
  private final TextView selectionCaption;
  private final TextView matchLabel;
  private final TextView officialLabel;
  private final LinearLayout correction;
  private final Button cancel;
  private final Button submit;
  private final Button[] sides = new Button[2];
  private final ImageButton[] balls = new ImageButton[7];
  private final EnumMap<MarkerObservation.Flag, Button> flags =
      new EnumMap<>(MarkerObservation.Flag.class);
  private final EnumMap<MarkerObservation.Outcome, Button> outcomes =
      new EnumMap<>(MarkerObservation.Outcome.class);
  private final TextView lastCaption;
  private final Button edit;
  private final Button retract;
  private final TextView connectionLabel;
  private final Button retry;
  private final TextView message;
  @Nullable private Snapshot snapshot;
  @Nullable private MarkerUiState state;
  /**
   * Draft built from the user's latest tap. It is shown in place of state.draft until a completion
   * confirms the host holds an equal draft, or until update() sees a different match, frame or
   * sequence.
   */
  @Nullable private MarkerDraft localDraft;
  /**
   * Raised on every local draft change, cancel, record and dropped draft; a completion carrying an
   * older value does nothing.
   */
  private long draftRevision;
  /**
   * True from record() until its completion runs. canEdit is false meanwhile, so every input is
   * disabled.
   */
  private boolean saving;
  /**
   * At most one foul prompt is open; showFoul refuses to open another while this is set.
   */
  @Nullable private Dialog foulDialog;

  /**
   * Builds the fixed layout only. Every text, enabled and selected value is then set by the final
   * update(null, null) and by later update calls.
   */
  public MarkerView(@NonNull Context context, @NonNull Callback callback) {
    super(context);
    if (callback == null) throw new IllegalArgumentException("Callback required");
    this.callback = callback;
    metrics = new MarkerLayout(context);
    setOrientation(VERTICAL); setTag("marker-workspace"); setBackgroundColor(0xFF0B1110);
    setPadding(dp(12), dp(4), dp(12), dp(4));
    // Keeps the platform from saving and restoring this view's own state; the host is expected to
    // push state again through update().
    setSaveEnabled(false);

    // Header: close, title and history.
    FrameLayout header = new FrameLayout(context);
    addView(header, new LayoutParams(-1, dp(contentSize(44))));
    TextView title = label(context, "MARKER REMOTE", 17, 0xFFEFE7D1, true);
    title.setGravity(Gravity.CENTER);
    title.setTag("marker-title");
    FrameLayout.LayoutParams titleLayout = new FrameLayout.LayoutParams(-1, -1);
    titleLayout.setMargins(dp(contentSize(48)), 0, dp(contentSize(48)), 0);
    header.addView(title, titleLayout);
    // Icon-only close button that calls straight into the host.
    Button back = button(context, "", "close", callback::back);
    ((SetupControls.CentredButton) back).iconColor(0xFFC7464A);
    back.setBackground(null); back.setContentDescription(
        "Disconnect marker and close; saved observations stay on this device");
    header.addView(back, new FrameLayout.LayoutParams(
        dp(contentSize(44)), -1, Gravity.START));
    Button history = button(context, "", "journal", callback::history);
    history.setBackground(null);
    history.setContentDescription(
        "Observation history: edit or undo a recorded shot");
    header.addView(history, new FrameLayout.LayoutParams(
        dp(contentSize(44)), -1, Gravity.END));
    officialLabel = label(context, "LIVE SCORE", 10, 0xFFAEBBB2, true);
    officialLabel.setGravity(Gravity.CENTER);
    officialLabel.setTag("marker-official-label");
    addView(officialLabel, new LayoutParams(-1, dp(contentSize(16))));
    strip = new ReadOnlyStrip(context); strip.setTag("marker-official-score");
    LayoutParams stripLayout = new LayoutParams(-1, dp(contentSize(82)));
    stripLayout.bottomMargin = dp(contentSize(5)); addView(strip, stripLayout);

    ScrollView input = MarkerLayout.scroll(context);
    input.setTag("marker-input-scroll");
    input.setVerticalScrollBarEnabled(true);
    input.setScrollbarFadingEnabled(false);
    addView(input, new LayoutParams(-1, 0, 1f));
    LinearLayout content = column(context); content.setGravity(Gravity.CENTER_VERTICAL);
    content.setPadding(0, 0, 0, dp(contentSize(4)));
    input.addView(content, new FrameLayout.LayoutParams(-1, -2));

    LinearLayout selection = line(context); content.addView(selection);
    selectionCaption = label(context, "OBSERVING", 10, 0xFFAEBBB2, true);
    selection.addView(selectionCaption,
        new LayoutParams(0, dp(contentSize(26)), 1f));
    matchLabel = label(context, "FRAME", 11, 0xFFAEBBB2, true);
    matchLabel.setTag("marker-draft-frame"); matchLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
    // Frame choice works only while canEdit holds; otherwise the tap is ignored silently.
    matchLabel.setPadding(dp(8), 0, dp(4), 0); matchLabel.setOnClickListener(view -> {
      if (canEdit()) { feedback(view); callback.chooseFrame(); }
    });
    matchLabel.setContentDescription(
        "Choose the observation frame; does not change the match");
    selection.addView(matchLabel, new LayoutParams(
        dp(contentSize(132)), dp(contentSize(26))));

    // Observation player selector; it does not change the official match turn.
    LinearLayout sidePicker = line(context); sidePicker.setTag("marker-observation-players");
    content.addView(sidePicker);
    for (int side = 0; side < 2; side++) {
      final int selectedSide = side;
      // Moves the draft to the chosen observation player by rebuilding its context with the same
      // local sequence and the new side, keeping outcome, ball, intent and flags. The captured
      // revision lets a later tap override this choice's completion.
      sides[side] = button(context, "PLAYER " + (side + 1), "", () -> {
        // state is non-null here because canEdit has already checked it.
        if (!canEdit() || !state.canChoosePlayer) return;
        MarkerDraft current = inputDraft();
        localDraft = new MarkerDraft(MarkerWire.sequence(current.context,
            current.context.localSequence, selectedSide),
            current.outcome, current.creditedBall, current.intent, current.flags);
        long revision = ++draftRevision;
        // Repaints at once so the choice shows before the host answers.
        update(snapshot, state);
        callback.selectObservationPlayer(selectedSide, () -> draftComplete(revision));
      });
      sides[side].setTag("marker-player:" + side);
      sides[side].setTextSize(contentSize(14)); cell(sidePicker, sides[side], 1f, 42);
    }

    addFlags(content, 48, MarkerObservation.Flag.LUCK,
        MarkerObservation.Flag.UNDER_PRESSURE, MarkerObservation.Flag.UNLUCK);
    addFlags(content, 44, MarkerObservation.Flag.SNOOKER_MADE,
        MarkerObservation.Flag.SNOOKER_ESCAPE);

    section(content, "SHOT RESULT", 6);
    LinearLayout combinedRow = line(context); combinedRow.setTag("marker-pot-choices");
    content.addView(combinedRow);
    // Ball values 1 to 7 are stored at index value − 1, so balls[0] is ball 1.
    for (int ball = 1; ball <= 7; ball++) {
      final int value = ball;
      ImageButton text = new ImageButton(context); text.setTag("marker-pot:" + ball);
      text.setImageDrawable(ClubStyle.ballIcon(context, ball, true)); text.setScaleType(
          ImageView.ScaleType.FIT_CENTER); text.setPadding(dp(contentSize(3)), dp(contentSize(5)),
          dp(contentSize(3)), dp(contentSize(5)));
      text.setBackground(surface(context, false));
      text.setContentDescription("Record " + MarkerPresentation.ballName(value)
          .toLowerCase(Locale.ROOT) + " pot"); text.setOnClickListener(view -> {
        // A pot is recorded with the tapped ball value and intent OTHER; recordOutcome decides
        // whether this saves at once or only changes the draft.
        if (canEdit()) {
          feedback(view);
          recordOutcome(MarkerObservation.Outcome.POT, value,
              MarkerObservation.Intent.OTHER);
        }
      });
      balls[value - 1] = text; cell(combinedRow, text, 1f, 48);
    }
    LinearLayout combinedPotRow = line(context);
    outcome(combinedPotRow, MarkerObservation.Outcome.SAFETY_GOOD,
        "SAFETY", "check");
    outcome(combinedPotRow, MarkerObservation.Outcome.SAFETY_BAD,
        "SAFETY", "close");
    content.addView(combinedPotRow);

    LinearLayout foulRow = line(context);
    // The empty icon matters: outcome() colours an icon only when its name is not empty, and FOUL
    // opens the foul prompt instead of recording.
    outcome(foulRow, MarkerObservation.Outcome.FOUL, "FOUL", "");
    outcome(foulRow, MarkerObservation.Outcome.MISS, "MISSED POT", "close");
    content.addView(foulRow);

    section(content, "SHOT CONDITIONS", 6);
    addFlags(content, 52, MarkerObservation.Flag.LONG,
        MarkerObservation.Flag.SPLIT, MarkerObservation.Flag.PLANT);
    addFlags(content, 52, MarkerObservation.Flag.REST,
        MarkerObservation.Flag.FLUKE, MarkerObservation.Flag.KICK);

    // Correction bar with cancel and save; update() shows it only while editing, or while a
    // committable draft exists and nothing is saving.
    correction = column(context); correction.setTag("marker-correction"); content.addView(correction);
    LinearLayout actions = line(context); correction.addView(actions);
    // Bumping the revision first keeps a pending completion from acting on the draft that is being
    // cleared.
    cancel = button(context, "CANCEL", "close", () -> {
      if (canEdit()) {
        draftRevision++; localDraft = null; callback.cancelEdit();
      }
    });
    cancel.setTag("marker-clear"); ((SetupControls.CentredButton) cancel).iconColor(
        0xFFC7464A); cell(actions, cancel, 1f, 44);
    // Records whatever draft is shown, and only when canCommit holds.
    submit = button(context, "SAVE CHANGES", "check",
        () -> { if (canCommit()) record(inputDraft()); });
    submit.setTag("marker-record"); ((SetupControls.CentredButton) submit).iconColor(
        0xFF77BB91); cell(actions, submit, 1f, 44);

    message = label(context, "", 11, 0xFFAEBBB2, false); message.setTag("marker-message");
    message.setGravity(Gravity.CENTER); message.setSingleLine(false); message.setMaxLines(3);
    // Live region value 1 is the platform's polite mode, so screen readers announce message
    // changes without interrupting.
    message.setPadding(dp(6), dp(4), dp(6), dp(4)); message.setAccessibilityLiveRegion(1);
    addView(message, new LayoutParams(-1, dp(contentSize(32))));

    LinearLayout footer = line(context);
    LayoutParams footerLayout = new LayoutParams(-1, dp(contentSize(40)));
    footerLayout.topMargin = dp(contentSize(3)); addView(footer, footerLayout);
    lastCaption = label(context, "TAP A RESULT TO RECORD", 10, 0xFFAEBBB2, false);
    lastCaption.setTag("marker-last-entry"); lastCaption.setGravity(
        Gravity.CENTER_VERTICAL | Gravity.START);
    lastCaption.setPadding(dp(4), 0, dp(4), 0); footer.addView(lastCaption,
        new LayoutParams(0, -1, 1f));
    // Applies the same guard as the enabled state set in update(), so a stale tap while busy or
    // saving does nothing.
    edit = button(context, "", "edit", () -> {
      LastEntry entry = state == null ? null : state.lastEntry;
      if (entry != null && entry.canEdit && !state.busy && !saving) callback.edit(entry.id);
    });
    edit.setTag("marker-edit-last");
    edit.setBackground(null); edit.setContentDescription("Edit last observation");
    footer.addView(edit, new LayoutParams(dp(contentSize(40)), -1));
    retract = button(context, "", "undo", () -> {
      LastEntry entry = state == null ? null : state.lastEntry;
      if (entry != null && entry.canRetract && !state.busy && !saving) callback.retract(entry.id);
    });
    retract.setTag("marker-undo-last");
    retract.setBackground(null);
    retract.setContentDescription(
        "Undo last observation; the official match stays unchanged");
    footer.addView(retract, new LayoutParams(dp(contentSize(40)), -1));
    connectionLabel = label(context, "CONNECTING", 10, 0xFFAEBBB2, true);
    connectionLabel.setTag("marker-connection");
    connectionLabel.setGravity(Gravity.CENTER);
    retry = button(context, "", "sync", callback::retry);
    retry.setContentDescription("Refresh marker connection");
    retry.setBackground(null);
    LinearLayout footerRow = line(context);
    // Empty spacer the same size as the retry button, so the connection label stays centred.
    footerRow.addView(new View(context), new LayoutParams(
        dp(contentSize(32)), dp(contentSize(28))));
    footerRow.addView(connectionLabel,
        new LayoutParams(0, dp(contentSize(26)), 1f));
    footerRow.addView(retry, new LayoutParams(
        dp(contentSize(32)), dp(contentSize(28))));
    addView(footerRow);

    // First paint with no match and no state: placeholders, WAITING and every input disabled.
    update(null, null);
  }

  /**
   * Only "NL" and "RU" are accepted; the new value appears on the next update().
   */
  public void server(@NonNull String node) {
    if (!"NL".equals(node) && !"RU".equals(node)) {
      throw new IllegalArgumentException("Marker server required");
    }
    this.node = node;
  }

  /**
   * Stores both inputs and repaints every control from them. Local tap handlers call this with the
   * stored values after changing localDraft or saving.
   */
  public void update(@Nullable Snapshot snapshot, @Nullable MarkerUiState state) {
    this.snapshot = snapshot; this.state = state; strip.update(snapshot);
    // Drop the local draft once the state's draft belongs to another match,
    // frame or sequence.
    if (localDraft != null && (state == null || state.draft == null
        || !localDraft.context.matchId.equals(state.draft.context.matchId)
        || !localDraft.context.frameInstanceId.equals(state.draft.context.frameInstanceId)
        || localDraft.context.localSequence != state.draft.context.localSequence)) {
      localDraft = null; draftRevision++;
    }
    // A null state is shown as WAITING.
    Connection connection = state == null ? Connection.WAITING : state.connection;
    officialLabel.setText(connection == Connection.OFFLINE
        ? "LAST CONFIRMED SCORE" : "LIVE SCORE · READ ONLY");
    matchLabel.setText(state == null ? "FRAME" : state.draftFrameLabel + " ▾");
    matchLabel.setEnabled(canEdit());
    matchLabel.setTextColor(state != null && state.contextReview
        ? 0xFFC7464A : 0xFFAEBBB2);
    // CORRECTION counts as connected in the label text but keeps the neutral colour; only LIVE and
    // FINISHED get the connected colour.
    int statusColor = connection == Connection.LIVE || connection == Connection.FINISHED
        ? 0xFF77BB91
        : connection == Connection.REVOKED ? 0xFFC7464A : 0xFFAEBBB2;
    String statusText = connection == Connection.LIVE || connection == Connection.FINISHED
        || connection == Connection.CORRECTION ? "CONNECTED"
        : connection == Connection.REVOKED ? "ACCESS ENDED"
            : connection == Connection.OFFLINE ? "OFFLINE" : "CONNECTING";
    // For node "RU", LIVE and 3 pending: "SERVER 2 · CONNECTED · 3 TO SYNC". With no node set, the
    // server prefix is omitted.
    connectionLabel.setText((node.isEmpty() ? "" : "SERVER "
        + ("NL".equals(node) ? "1" : "2") + " · ") + statusText
        + (state != null && state.pending > 0 ? " · " + state.pending + " TO SYNC" : ""));
    connectionLabel.setTextColor(statusColor);
    // INVISIBLE rather than GONE keeps the footer layout from shifting.
    retry.setVisibility(connection == Connection.LIVE || connection == Connection.FINISHED
        ? View.INVISIBLE : View.VISIBLE);
    retry.setEnabled(state != null && !state.busy && !saving
        && connection != Connection.REVOKED);

    // Uses the local draft when there is one, so a tap is reflected before the host echoes it.
    MarkerDraft draft = inputDraft(); boolean editable = canEdit();
    int selectedSide = draft == null ? -1 : draft.context.side;
    for (int side = 0; side < 2; side++) {
      sides[side].setText(snapshot == null ? "PLAYER " + (side + 1)
          : snapshot.name(side).toUpperCase(Locale.ROOT)); select(sides[side],
          selectedSide == side, side, 2);
      // state is non-null whenever editable is true, so this read cannot fail.
      sides[side].setEnabled(editable && state.canChoosePlayer);
      sides[side].setContentDescription(sides[side].getText()
          + ", observation player" + (selectedSide == side ? ", selected" : "")
          + ". Does not change the match turn.");
    }
    for (MarkerObservation.Flag flag : flags.keySet()) {
      Button button = flags.get(flag);
      select(button, draft != null && draft.flags.contains(flag)); button.setEnabled(editable);
    }
    for (int ball = 0; ball < balls.length; ball++) {
      balls[ball].setEnabled(editable); balls[ball].setAlpha(editable ? 1f : .35f);
    }
    // The two safeties form one two-part group at positions 0 and 1; FOUL and MISS are each a
    // one-part group at position 0.
    for (MarkerObservation.Outcome result : outcomes.keySet()) {
      Button button = outcomes.get(result);
      select(button, draft != null && draft.outcome == result,
          result == MarkerObservation.Outcome.SAFETY_BAD ? 1 : 0,
          result == MarkerObservation.Outcome.SAFETY_GOOD || result
              == MarkerObservation.Outcome.SAFETY_BAD ? 2 : 1);
      button.setEnabled(editable);
      // Set after select(), replacing the description that select() wrote.
      button.setContentDescription(outcomeDescription(result)
          + (draft != null && draft.outcome == result ? ", selected" : ""));
    }
    boolean editing = state != null && state.editingId != null;
    selectionCaption.setText(editing ? "EDIT OBSERVATION" : "OBSERVING");
    // First match wins: no state, revoked access, unconfirmed edit, frame under review, saving,
    // host message, review needed, offline, busy, not editable; otherwise empty.
    String text = state == null ? "Waiting for the official match."
        : connection == Connection.REVOKED
            ? "Access ended. Saved observations remain on this device."
        : editing && !state.contextConfirmed
            ? "Choose the frame to confirm this correction."
        : state.contextReview
            ? "Match moved to another frame. Check " + state.draftFrameLabel
                + " before recording."
        : saving ? "SAVING…" : !state.message.isEmpty() ? state.message : state.review
            ? "Saved shots need review. Open history." : connection == Connection.OFFLINE
                ? "Saved here · sync resumes when connected" : state.busy ? "Please wait…"
                    : editable ? "" : "Recording is unavailable for this match.";
    // An empty message hides the line but keeps its height.
    message.setText(text); message.setVisibility(text.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    message.setTooltipText(text);
    message.setTextColor(state != null && (state.review || state.contextReview
        || connection == Connection.REVOKED) ? 0xFFC7464A
        : "SAVED".equals(text) ? 0xFF77BB91 : 0xFFAEBBB2);
    LastEntry last = state == null ? null : state.lastEntry;
    lastCaption.setText(last == null ?
        "TAP A RESULT TO RECORD" : "LAST · " + last.caption);
    lastCaption.setTooltipText(last == null ? null : last.caption);
    lastCaption.setContentDescription(lastCaption.getText());
    // last is non-null only when state is, so state.busy is safe to read.
    edit.setEnabled(last != null && last.canEdit && !state.busy && !saving);
    retract.setEnabled(last != null && last.canRetract && !state.busy && !saving);
    boolean dirty = draft != null && draft.canCommit();
    // Read as editing || (dirty && !saving), so the bar stays visible while a saved edit is in
    // progress.
    correction.setVisibility(editing || dirty && !saving ? View.VISIBLE : View.GONE);
    cancel.setText(editing ? "CANCEL" : "CLEAR"); cancel.setEnabled(editable);
    // Outside editing the bar shows only for a committable draft left after a record, so submit
    // offers to save it again.
    submit.setText(editing ? "SAVE CHANGES" : "RETRY SAVE");
    submit.setEnabled(canCommit());
    // Close the foul prompt once recording is no longer possible.
    if (foulDialog != null && (!editable || state == null
        || state.connection == Connection.REVOKED)) {
      foulDialog.dismiss();
      foulDialog = null;
    }
  }

  private void section(@NonNull LinearLayout parent, @NonNull String text, int top) {
    TextView label = label(getContext(), text, 10, 0xFFAEBBB2, true);
    label.setGravity(Gravity.CENTER); LayoutParams layout = new LayoutParams(
        -1, dp(contentSize(20))); layout.topMargin = dp(contentSize(top));
    parent.addView(label, layout);
  }

  /**
   * One row of equal-width flag buttons. Each tap toggles its flag in the shown draft through
   * changeDraft, and the map lets update() refresh every flag's selection.
   */
  private void addFlags(@NonNull LinearLayout parent, int height,
      @NonNull MarkerObservation.Flag... values) {
    LinearLayout row = line(getContext());
    for (int index = 0; index < values.length; index++) {
      final MarkerObservation.Flag flag = values[index];
      MarkerFlagButton button = new MarkerFlagButton(getContext(), flag,
          MarkerPresentation.flagLabel(flag));
      button.setTag("marker-flag:" + flag.name());
      button.setTooltipText(MarkerPresentation.flagHelp(flag));
      button.setOnClickListener(view -> {
        // inputDraft is non-null here because canEdit requires state.draft.
        if (!canEdit()) return; feedback(view); changeDraft(inputDraft().toggle(flag));
      });
      flags.put(flag, button); cell(row, button, 1f, height);
    }
    parent.addView(row);
  }

  /**
   * The local draft always takes priority; null only when there is neither a local draft nor a
   * state draft.
   */
  @Nullable private MarkerDraft inputDraft() {
    return localDraft != null ? localDraft : state == null ? null : state.draft;
  }

  /**
   * Stores the draft, repaints, then tells the host, passing a completion tied to this revision.
   */
  private void changeDraft(@NonNull MarkerDraft next) {
    localDraft = next;
    long revision = ++draftRevision;
    update(snapshot, state);
    callback.draftChanged(next, () -> draftComplete(revision));
  }

  /**
   * Drops the local draft only when this is the newest change, nothing is saving, and the host's
   * draft now equals it. After a flag A tap (revision 5) and a flag B tap (revision 6), the late
   * completion for 5 is ignored and 6 clears only once state.draft has B.
   */
  private void draftComplete(long revision) {
    if (revision != draftRevision || saving || localDraft == null
        || state == null || state.draft == null
        || !sameDraft(localDraft, state.draft)) return;
    localDraft = null; update(snapshot, state);
  }

  /**
   * Compares field by field rather than with MarkerDraft.equals: context, outcome, intent,
   * credited ball and flag set must all match.
   */
  private static boolean sameDraft(@NonNull MarkerDraft first,
      @NonNull MarkerDraft second) {
    return first.context.equals(second.context) && first.outcome == second.outcome
        && first.intent == second.intent
        && first.creditedBall == second.creditedBall && first.flags.equals(second.flags);
  }

  /**
   * Editing needs no save in flight, a snapshot and a state draft for the same match, an editable
   * and idle state, and access not revoked.
   */
  private boolean canEdit() {
    return !saving && snapshot != null && state != null && state.draft != null
        && snapshot.matchId.equals(state.draft.context.matchId) && state.editable
        && !state.busy && state.connection != Connection.REVOKED;
  }

  /**
   * Adds that the draft itself is committable, that an edit has its frame confirmed, and that no
   * frame review is open.
   */
  private boolean canCommit() {
    return canEdit() && inputDraft().canCommit()
        && (state.editingId == null || state.contextConfirmed) && !state.contextReview;
  }

  /**
   * While editing, an outcome only changes the draft, and the save goes through submit. Under
   * frame review it changes the draft and asks for a frame. Otherwise it records at once.
   */
  private void recordOutcome(@NonNull MarkerObservation.Outcome outcome,
      int ball, @NonNull MarkerObservation.Intent intent) {
    if (!canEdit()) return;
    MarkerDraft next = inputDraft().outcome(outcome, ball, intent);
    if (state.editingId != null) {
      changeDraft(next); return;
    }
    if (state.contextReview) {
      // Never record a stale frame's shot into the current UI. Preserve the
      // selected shot, then require the explicit same-frame confirmation.
      changeDraft(next);
      callback.chooseFrame();
      return;
    }
    record(next);
  }

  /**
   * Bumps the revision so earlier draft completions cannot clear this draft, then locks input
   * through saving. The completion unlocks and keeps the local draft when the host state does not
   * hold it, which leaves the correction bar offering a retry.
   */
  private void record(@NonNull MarkerDraft next) {
    if (!canEdit()) return;
    draftRevision++; localDraft = next; saving = true; update(snapshot, state);
    callback.record(next, () -> {
      saving = false;
      if (localDraft != null && state != null && state.draft != null
          && sameDraft(localDraft, state.draft)) {
        localDraft = null;
      }
      update(snapshot, state);
    });
  }

  /**
   * Adds one outcome button. SAFETY_GOOD gets the confirm colour, any other non-empty icon the
   * warning colour, and FOUL opens the foul prompt instead of recording.
   */
  private void outcome(@NonNull LinearLayout parent,
      @NonNull MarkerObservation.Outcome value, @NonNull String text,
      @NonNull String icon) {
    Button button = button(getContext(), text, icon, () -> {
      if (value == MarkerObservation.Outcome.FOUL) showFoul();
      else recordOutcome(value, 0, MarkerObservation.Intent.OTHER);
    }); button.setTag("marker-outcome:" + value); button.setTextSize(contentSize(14)); if (value
        == MarkerObservation.Outcome.SAFETY_GOOD) ((SetupControls.CentredButton) button).iconColor(
        0xFF77BB91); else if (!icon.isEmpty()) ((SetupControls.CentredButton) button).iconColor(
        0xFFC7464A);
    button.setContentDescription(outcomeDescription(value)); outcomes.put(value, button);
    cell(parent, button, 1f, 44);
  }

  /**
   * Anything other than the two safeties and MISS falls through to the foul text, which covers
   * FOUL.
   */
  @NonNull private static String outcomeDescription(@NonNull MarkerObservation.Outcome value) {
    return value == MarkerObservation.Outcome.SAFETY_GOOD
        ? "Record successful safety"
        : value == MarkerObservation.Outcome.SAFETY_BAD
            ? "Record unsuccessful safety"
            : value == MarkerObservation.Outcome.MISS ? "Record missed pot" :
                "Record foul; choose the type of shot";
  }

  /**
   * The intent is preselected only when the current draft is already a foul, and pressure starts
   * from its flag. The one-element arrays let the click lambdas change these values.
   */
  private void showFoul() {
    if (!canEdit() || foulDialog != null) return;
    MarkerDraft snapshotDraft = inputDraft();
    MarkerObservation.Intent[] selected = {
        snapshotDraft.outcome == MarkerObservation.Outcome.FOUL
            ? snapshotDraft.intent : null
    };
    boolean[] pressure = {snapshotDraft.flags.contains(MarkerObservation.Flag.UNDER_PRESSURE)};
    Dialog dialog = new Dialog(getContext());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); foulDialog = dialog;
    LinearLayout dialogContent = column(getContext());
    dialogContent.setPadding(dp(contentSize(14)), dp(contentSize(10)),
        dp(contentSize(14)), dp(contentSize(14))); dialogContent.setBackgroundColor(0xFF141918);
    TextView label = label(getContext(), "FOUL", 20, 0xFFEFE7D1, true);
    label.setGravity(Gravity.CENTER); dialogContent.addView(label,
        new LayoutParams(-1, dp(contentSize(38))));
    // snapshot is non-null because canEdit passed; the draft's side indexes the name, so it must
    // be 0 or 1.
    TextView actor = label(getContext(), snapshot.name(snapshotDraft.context.side),
        15, 0xFFAEBBB2, true); actor.setGravity(Gravity.CENTER);
    dialogContent.addView(actor, new LayoutParams(-1, dp(contentSize(32))));
    TextView shotCaption = label(getContext(), "ATTEMPTING", 11, 0xFFAEBBB2, true);
    shotCaption.setGravity(Gravity.CENTER); LayoutParams shotLayout = new LayoutParams(
        -1, dp(contentSize(28))); shotLayout.topMargin = dp(contentSize(12));
    dialogContent.addView(shotCaption, shotLayout);
    LinearLayout intentRow = line(getContext()); dialogContent.addView(intentRow);
    Button[] intents = new Button[3]; Button[] finalSave = {null};
    MarkerObservation.Intent[] values = {MarkerObservation.Intent.ATTACK,
        MarkerObservation.Intent.SAFETY, MarkerObservation.Intent.OTHER};
    String[] labels = {"POT", "SAFETY", "OTHER"};
    for (int index = 0; index < values.length; index++) {
      final int position = index;
      intents[index] = button(getContext(), labels[index], "", () -> {
        selected[0] = values[position];
        for (int option = 0; option < intents.length; option++) select(
            intents[option], option == position, option, intents.length);
        // Saving stays disabled until some intent has been chosen.
        finalSave[0].setEnabled(true);
      }); intents[index].setTag("marker-foul-intent:" + values[position]);
      select(intents[index], selected[0] == values[position], index, intents.length);
      cell(intentRow, intents[index], 1f, 48);
    }
    Button pressureButton = button(getContext(), "UNDER PRESSURE", "", () ->
        pressure[0] = !pressure[0]);
    pressureButton.setOnClickListener(view -> {
      feedback(view); pressure[0] = !pressure[0]; select(pressureButton, pressure[0]);
    });
    select(pressureButton, pressure[0]); pressureButton.setTag("marker-foul-pressure");
    LayoutParams pressureLayout = new LayoutParams(-1, dp(contentSize(46)));
    pressureLayout.topMargin = dp(contentSize(10)); dialogContent.addView(pressureButton, pressureLayout);
    LinearLayout dialogActions = line(getContext());
    LayoutParams actionLayout = new LayoutParams(-1, -2);
    actionLayout.topMargin = dp(contentSize(16)); dialogContent.addView(dialogActions, actionLayout);
    Button close = button(getContext(), "CANCEL", "close", dialog::dismiss);
    ((SetupControls.CentredButton) close).iconColor(0xFFC7464A);
    cell(dialogActions, close, 1f, 46);
    Button record = button(getContext(), "RECORD", "check", () -> {
      // Closes without saving when no intent is chosen, editing has stopped, or the draft's
      // context has changed since the prompt opened.
      if (selected[0] == null || !canEdit() || !inputDraft().context.equals(snapshotDraft.context)) {
        dialog.dismiss(); return;
      }
      // Built from the draft captured when the prompt opened, with ball 0 and the chosen intent.
      MarkerDraft foul = snapshotDraft.outcome(MarkerObservation.Outcome.FOUL,
          0, selected[0]);
      // Toggles only on a mismatch, so the saved flag always equals the prompt's pressure choice.
      if (foul.flags.contains(MarkerObservation.Flag.UNDER_PRESSURE) != pressure[0]) {
        foul = foul.toggle(MarkerObservation.Flag.UNDER_PRESSURE);
      }
      dialog.dismiss();
      // Same routing as recordOutcome: save at once unless editing or under frame review.
      if (state.editingId == null && !state.contextReview) record(foul);
      else { changeDraft(foul); if (state.contextReview) callback.chooseFrame(); }
    });
    finalSave[0] = record;
    record.setTag("marker-foul-save");
    ((SetupControls.CentredButton) record).iconColor(0xFF77BB91);
    record.setEnabled(selected[0] != null);
    cell(dialogActions, record, 1f, 46); dialog.setContentView(dialogContent);
    // Clears the field only when it still refers to this dialog, so a dialog dismissed late cannot
    // clear a newer one.
    dialog.setOnDismissListener(ignored -> {
      if (foulDialog == dialog) foulDialog = null;
    });
    // Window settings are applied after show(). The width is the smaller of the screen width minus
    // 24dp and the scaled 440dp, so a 1080px screen at density 3 gives 1008px when the scaled size
    // is 440dp (1320px).
    dialog.show(); Window window = dialog.getWindow(); if (window != null) {
      NavigationMotion.window(window);
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.setDimAmount(.70f); window.setLayout(Math.min(getResources()
          .getDisplayMetrics().widthPixels - dp(24), dp(contentSize(440))), -2);
      window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
  }

  /**
   * Dismissing here keeps an open prompt from outliving the view.
   */
  @Override protected void onDetachedFromWindow() {
    if (foulDialog != null) { foulDialog.dismiss(); foulDialog = null; }
    super.onDetachedFromWindow();
  }

  /**
   * Zero width with a weight shares the row by weight; the height follows the content scale.
   */
  private void cell(@NonNull LinearLayout parent, @NonNull View view, float weight, int height) {
    LayoutParams layout = new LayoutParams(0, dp(contentSize(height)), weight);
    layout.setMargins(dp(2), dp(2), dp(2), dp(2));
    parent.addView(view, layout);
  }

  /**
   * Every button is a MarkerAction with a ripple surface and tap feedback before the action runs.
   * In the colour list the disabled state set comes first, because the first matching set wins and
   * the empty set matches every state.
   */
  static Button button(@NonNull Context context, @NonNull String text,
      @NonNull String icon, @NonNull Runnable action) {
    SetupControls.CentredButton button = new MarkerAction(context);
    button.setText(text); button.icon(icon); button.setTextSize(new MarkerLayout(context).content(12));
    button.setTextColor(new ColorStateList(new int[][] {new int[] {
      -android.R.attr.state_enabled}, new int[0]}, new int[] {
            0xFF676B70, 0xFFEFE7D1}));
    button.setBackground(surface(context, false)); button.setOnClickListener(view -> {
      feedback(view); action.run(); });
    return button;
  }

  static LinearLayout line(@NonNull Context context) {
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBaselineAligned(false);
    return row;
  }

  static LinearLayout column(@NonNull Context context) {
    LinearLayout column = new LinearLayout(context); column.setOrientation(VERTICAL);
    return column;
  }

  /**
   * Sized through LandscapeMetrics; label() then resets the size through this view's MarkerLayout.
   */
  static TextView text(@NonNull Context context, @NonNull String value,
      int size, int colour, boolean bold) {
    TextView view = new ClubStyle.OpticalTitle(context); view.setText(value);
    view.setTextSize(LandscapeMetrics.from(context).content(size)); view.setTypeface(bold
        ? ClubStyle.bold(context) : ClubStyle.regular(context)); view.setTextColor(
        colour); view.setIncludeFontPadding(false); view.setGravity(Gravity.CENTER_VERTICAL);
    view.setSingleLine(true); view.setEllipsize(TextUtils.TruncateAt.END);
    return view;
  }

  @NonNull private TextView label(@NonNull Context context, @NonNull String value,
      int size, int colour, boolean bold) { TextView label = text(context, value,
      size, colour, bold); label.setTextSize(contentSize(size)); return label;
  }

  private int contentSize(int sp) { return metrics.content(sp); }

  private int dp(float value) {
    return MatchArchiveView.dp(getContext(), value);
  }

  /**
   * Maps null to "" so the presentation fields are never null.
   */
  private static String clean(@Nullable String value) { return value == null ? "" : value; }

  private static void feedback(@NonNull View view) { MatchArchiveView.feedback(view); }

  /**
   * Ripple over a surface whose fill and edge depend on selection.
   */
  static Drawable surface(@NonNull Context context, boolean selected) {
    return ProfilePressFeedback.ripple(ColorStateList.valueOf(0x22EFE7D1),
        MatchArchiveView.surface(context, selected ? 0xFF1C2321 : 0xFF070909,
            selected ? 0xFFAEBBB2 : 0xFF38423E), null);
  }

  private void select(@NonNull Button button, boolean selected) {
    select(button, selected, 0, 1);
  }

  /**
   * For group buttons, the surface is rebuilt when the selection changes or when the button still
   * has a background that is not a group surface, such as the default one from button().
   */
  private void select(@NonNull Button button, boolean selected, int position, int total) {
    boolean changed = button.isSelected() != selected;
    button.setSelected(selected);
    if (button instanceof MarkerFlagButton) {
      // Flag buttons draw their own surface; drop any platform background and
      // repaint when the selection changes.
      if (button.getBackground() != null) button.setBackground(null);
      if (changed) button.invalidate();
    } else if (changed || !(button.getBackground() instanceof MarkerGroupSurface)) {
      button.setBackground(new MarkerGroupSurface(getContext(), selected, position,
          total));
    }
    // Line breaks are flattened so screen readers read the label as one line; update() replaces
    // this for player and outcome buttons.
    button.setContentDescription(button.getText().toString().replace('\n', ' ')
        + (selected ? ", selected" : ""));
  }
}
