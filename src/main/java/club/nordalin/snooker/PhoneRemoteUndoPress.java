package club.nordalin.snooker;

final class PhoneRemoteUndoPress {
  static final long HOLD_MILLIS = 1_300;
  private long start = -1;
  private boolean fired;

  void begin(long now) {
    start = now;
    fired = false;
  }

  /** Undo fires only after the same button remains pressed for the complete hold. */
  SnookerRemote.Action poll(long now, boolean pressed) {
    // Gives UNDO at most once per begin(), and only while held for at least 1300 ms.
    if (start < 0 || fired || !pressed || now - start < HOLD_MILLIS) return null;
    fired = true;
    return SnookerRemote.Action.UNDO;
  }

  /** A completed short press keeps the normal local Play/Switch action. */
  SnookerRemote.Action release(long now, boolean cancelled, boolean pressed) {
    // A release at 1400 ms that still reports pressed gives UNDO; a release at 500 ms gives
    // PLAY_SWITCH.
    SnookerRemote.Action action = poll(now, pressed);
    if (cancelled) action = null;
    else if (!fired && start >= 0 && now >= start) action = SnookerRemote.Action.PLAY_SWITCH;
    // Resets state, so a later release without begin() returns null.
    cancel();
    return action;
  }

  void cancel() {
    start = -1;
    fired = false;
  }
}
