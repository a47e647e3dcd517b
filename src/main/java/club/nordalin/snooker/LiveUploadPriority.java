package club.nordalin.snooker;

/**
 * Transport scheduling for live uploads.  While a transport failure holds the active segment in backoff,
 * a newer segment may be attempted early, at most once per segment and once per second.
 */
final class LiveUploadPriority {
  private String attempted = "";
  private String boosted = "";
  private long boostAfter;
  private boolean transportBackoff;

  boolean mayAttempt(long nowMillis, long delayedUntil, String nextSegmentKey) {
    if (nowMillis >= delayedUntil) return true;
    // An early attempt needs transport backoff and a segment that is neither the one attempted nor
    // already boosted. Boosts are also spaced one second apart; a boost at 5000 ms blocks the next
    // until 6000.
    if (!transportBackoff || nextSegmentKey.isEmpty() || nextSegmentKey.equals(attempted)
        || nextSegmentKey.equals(boosted) || nowMillis < boostAfter) return false;
    boosted = nextSegmentKey;
    boostAfter = nowMillis + 1_000L;
    return true;
  }

  void attempting(String segmentKey) {
    attempted = segmentKey;
  }

  void failed(boolean transportFailure) {
    transportBackoff = transportFailure;
  }

  void succeeded() {
    transportBackoff = false;
  }
}
