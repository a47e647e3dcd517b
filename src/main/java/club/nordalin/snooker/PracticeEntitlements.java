package club.nordalin.snooker;

import android.content.Context;

/** Practice features allowed by the account's plan. */
final class PracticeEntitlements {

    /** True when the current account's plan includes built-in practice. */
    static boolean available() {
        CloudSync sync = CloudSync.peek();
        if (sync == null) return false;
        SyncStore.Config config = sync.store.config();
        // Access needs a sync instance and a current account; otherwise the answer is false.
        if (!sync.store.isAccountCurrent(config)) return false;
        PlanPolicy policy = PlanPolicy.forProfile(sync.store.accountProfile(config.origin));
        return policy.builtInPracticeCount > 0;
    }

    /** Number of built-in exercises the current plan allows. */
    static int builtInLimit(Context context) {
        return PlanPolicy.current().builtInPracticeCount;
    }

    /** Whether the current plan allows custom exercises. */
    static boolean canCreateExercise(Context context) {
        return PlanPolicy.current().customPractice;
    }
}
