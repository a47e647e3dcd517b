/*
 * Decides whether to show the welcome prompt: only signed out, first time this process, when safe,
 * and forced overrides dismissal or skip.
 */
package club.nordalin.snooker;

final class AccountEntryPolicy {
    private AccountEntryPolicy() {
    }

    static boolean showWelcome(boolean signedIn, boolean forced,
                               boolean shownThisProcess, boolean dismissed,
                               boolean skipped, boolean safeToShow) {
        return !signedIn && !shownThisProcess && safeToShow
                && (forced || (!dismissed && !skipped));
    }
}
