/*
 * Gates use of a secondary server behind a plan flag. An origin is secondary when
 * TrustedOrigins.node returns "RU"; other origins always pass. Failing checks throw
 * IllegalArgumentException with REQUIRED. The plan comes from the current plan, a store or an
 * account profile, depending on the check.
 */
package club.nordalin.snooker;

final class ServerAccessPolicy {
  static final String REQUIRED = "SERVER 2 is available with PRO.";

  static boolean secondary(String origin) {
    return "RU".equals(TrustedOrigins.node(origin));
  }

  static boolean allows(PlanPolicy policy, String origin) {
    return !secondary(origin) || policy.secondaryServer;
  }

  static boolean allows(SyncStore store, String origin) {
    return allows(PlanPolicy.forStore(store), origin);
  }

  static boolean currentAllows(String origin) {
    return allows(PlanPolicy.current(), origin);
  }

  static void requireSelection(SyncStore store, String origin) {
    if (!allows(store, origin)) throw new IllegalArgumentException(REQUIRED);
    SyncStore.AccountProfile profile = store.accountProfile(origin);
    // Even when the store's plan allows it, a signed-in profile for that origin must allow it too.
    if (secondary(origin) && profile != null && profile.signedIn
        && !PlanPolicy.forProfile(profile).secondaryServer) {
      throw new IllegalArgumentException(REQUIRED);
    }
  }

  static void requireNewWork(SyncStore store, String origin) {
    // Judged only by the plan of the account stored for this origin.
    PlanPolicy policy = PlanPolicy.forProfile(store.accountProfile(origin));
    if (!allows(policy, origin)) throw new IllegalArgumentException(REQUIRED);
  }

  static boolean canLinkSecondary(SyncStore store) {
    // Decided by the account stored for the first probe origin; a null store gives false.
    return store != null
        && PlanPolicy.forProfile(store.accountProfile("https://203.0.113.1"))
            .secondaryServer;
  }

  static void requireSignIn(SyncStore store, String origin) {
    if (secondary(origin) && !canLinkSecondary(store)) {
      throw new IllegalArgumentException(REQUIRED);
    }
  }

  static String[] probeOrigins() {
    // The secondary probe origin is listed only when the current plan allows it.
    return PlanPolicy.current().secondaryServer
        ? new String[]{"https://203.0.113.1", "https://203.0.113.2"}
        : new String[]{"https://203.0.113.1"};
  }
}
