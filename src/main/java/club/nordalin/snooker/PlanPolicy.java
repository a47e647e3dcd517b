/*
 * Maps a tier name to fixed feature flags, numeric limits and upgrade messages. The factories
 * resolve the tier from a profile, a store or the active cloud sync. Unknown or expired tiers fall
 * back to FREE, while a missing, signed-out or expired profile gives GUEST.
 */
package club.nordalin.snooker;

/** Immutable runtime tier limits. */
final class PlanPolicy {
  final String tier;
  final boolean paid, fullFeatures, secondaryServer, referee, marker;
  final boolean noAds, watermark, styles, customStyle, raw, customPractice, broadcast;
  final int maxPlayers, maxSavedMatches, maxConcurrentMatches, builtInPracticeCount;

  private PlanPolicy(String tier) {
    this.tier = tier;
    boolean guest = "GUEST".equals(tier), free = "FREE".equals(tier), plus = "PLUS".equals(tier),
        trial = "TRIAL".equals(tier), individual = "INDIVIDUAL".equals(tier);
    // PLUS is paid but lacks fullFeatures, so it gets referee but not marker or the secondary
    // server. TRIAL is paid but keeps the watermark.
    paid = !guest && !free; fullFeatures = paid && !plus; secondaryServer = fullFeatures; referee = paid; marker = fullFeatures;
    noAds = paid && !trial; watermark = !noAds; styles = paid;
    customStyle = fullFeatures; raw = fullFeatures; customPractice = individual; broadcast = !guest;
    // Each chain tests GUEST, FREE/TRIAL, PLUS and INDIVIDUAL (-1) in turn, and PRO gets the last
    // value.
    maxPlayers = guest ? 8 : free || trial ? 16 : plus ? 64 : individual ? -1 : 256;
    maxSavedMatches = guest ? 50 : free || trial ? 150 : plus ? 2_000 : individual ? -1 : 50_000;
    // TRIAL is absent here, so it shares FREE's player and saved-match limits but falls through to
    // 16 concurrent matches.
    maxConcurrentMatches = guest ? 0 : free ? 1 : plus ? 4 : individual ? -1 : 16;
    builtInPracticeCount = individual ? Integer.MAX_VALUE : 0;
  }

  /**
   * GUEST is not valid, so of() can never produce the GUEST policy.
   */
  static boolean valid(String tier) { return "FREE".equals(tier) || "PLUS".equals(tier) || "PRO".equals(tier) || "TRIAL".equals(tier) || "INDIVIDUAL".equals(tier); }
  static PlanPolicy of(String tier, long expiresAtMs, long nowMs) {
    // An expiry of 0 or less skips the expiry test.
    if (!valid(tier) || (expiresAtMs > 0 && expiresAtMs <= nowMs)) tier = "FREE";
    return new PlanPolicy(tier);
  }
  static PlanPolicy guest() { return new PlanPolicy("GUEST"); }
  static PlanPolicy forProfile(SyncStore.AccountProfile profile) {
    return profile == null || !profile.signedIn || profile.isExpired()
        ? guest() : of(profile.plan, profile.proExpiresAtMs, System.currentTimeMillis());
  }
  static PlanPolicy forStore(SyncStore store) {
    return store == null ? guest() : forProfile(store.accountProfile(store.config().origin));
  }
  static PlanPolicy current() { CloudSync sync = CloudSync.peek(); return sync == null ? guest() : forStore(sync.store); }

  /**
   * PRO points to INDIVIDUAL and PLUS to PRO; FREE, TRIAL and INDIVIDUAL all get "PLUS or PRO".
   */
  private String upgrade() { return "PRO".equals(tier) ? "INDIVIDUAL" : "PLUS".equals(tier) ? "PRO" : "PLUS or PRO"; }
  String playerLimitMessage() { return "GUEST".equals(tier) ? "GUEST player limit reached. Sign in free for 16 players and cloud saves." : tier + " player limit reached. Upgrade to " + upgrade() + " for more players.";}
  String matchLimitMessage() { return "GUEST".equals(tier) ? "GUEST match limit reached. Sign in free for 150 matches and cloud saves." : tier + " match limit reached. Upgrade to " + upgrade() + " for more matches.";}
  String lockedPlayerMessage() { return "This player is locked because the player limit has been exceeded. Choose another player, delete players you no longer need, or " + ("GUEST".equals(tier) ? "sign in to increase your limit." : "upgrade your plan.");}
  String lockedMatchMessage() { return "Match locked. " + matchLimitMessage();}
  /**
   * "club" is always allowed, and ids starting with "custom" also need customStyle.
   */
  boolean allowsStyle(String id) { return "club".equals(id) || (styles && (!id.startsWith("custom") || customStyle)); }
}
