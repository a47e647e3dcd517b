/*
 * Runs one account maintenance round per saved session as a fixed chain of backend calls: profile,
 * then preferences, then upload queue, then history. Rounds are kept per origin, and each backend
 * callback re-enters a synchronized handler that acts only if its round is still the one mapped
 * for that origin, is at the expected stage, and the backend still reports the session as current.
 * Calling start again with an identical session joins the running round by replacing its observer
 * and replaying a finished profile result. A profile error ends the round at once, while later
 * errors let the remaining stages run and only the first is reported.
 */
package club.nordalin.snooker;

import java.util.HashMap;
import java.util.Map;

/**
 * Serialized account-global maintenance for one saved login.
 *
 * <p>
 * Each round remains tied to its exact session and stage. A device/session switch
 * prevents its callbacks from starting the next stage or rendering a result.
 * </p>
 */
final class ManualAccountSync {
    interface Done { void done(String error); }

    interface HistoryDone { void done(String error, boolean ongoing); }

    interface Backend {
        boolean current(SyncStore.Config session);
        void profile(SyncStore.Config session, Done done);
        void preferences(SyncStore.Config session, Done done);
        void uploads(SyncStore.Config session, Done done);
        void history(SyncStore.Config session, HistoryDone done);
    }

    interface Observer {
        void profileFinished(String error);
        void finished(Result result);
    }

    static final class Result {
        final String error;
        final boolean historyOngoing;

        Result(String error, boolean historyOngoing) {
            this.error = error;
            this.historyOngoing = historyOngoing;
        }
    }

    /**
     * Stage records which callback the round waits for: 0 profile, 1 preferences, 2 uploads, 3
     * history.
     */
    private static final class Round {
        final SyncStore.Config session;
        Observer observer;
        int stage;
        String error;
        boolean profileFinished;
        String profileError;

        Round(SyncStore.Config session, Observer observer) {
            this.session = session;
            this.observer = observer;
        }
    }

    private final Backend backend;
    /**
     * Keyed by session origin, so there is at most one round per origin, and a differing session
     * for the same origin replaces the old round.
     */
    private final Map<String, Round> rounds = new HashMap<>();

    ManualAccountSync(Backend backend) {
        this.backend = backend;
    }

    /**
     * All four fields must match, and a null on either side never matches.
     */
    private static boolean same(SyncStore.Config one, SyncStore.Config two) {
        return one != null && two != null
            && one.origin.equals(two.origin)
            && one.token.equals(two.token)
            && one.accountId.equals(two.accountId)
            && one.deviceId.equals(two.deviceId);
    }

    synchronized void start(SyncStore.Config requested, Observer observer) {
        // An unusable or non-current session returns without any observer callback.
        if (requested == null || !requested.ready() || !requested.accountSession
            || !backend.current(requested))
            return;
        Round existing = rounds.get(requested.origin);
        if (existing != null && same(existing.session, requested)) {
            // Join the running round and replay the profile result without rerunning any action.
            existing.observer = observer;
            if (existing.profileFinished && observer != null)
                observer.profileFinished(existing.profileError);
            return;
        }
        // Replacing the map entry makes the old round's pending callbacks fail the identity check
        // in active, so they do nothing.
        Round round = new Round(requested, observer);
        rounds.put(requested.origin, round);
        backend.profile(requested, error -> profileDone(round, error));
    }

    /**
     * Uses reference identity rather than same(), so a round that has been replaced stays inactive
     * even if the new session is identical. A session that is no longer current also drops the
     * round.
     */
    private boolean active(Round round, int stage) {
        if (rounds.get(round.session.origin) != round || round.stage != stage)
            return false;
        if (!backend.current(round.session)) {
            rounds.remove(round.session.origin);
            return false;
        }
        return true;
    }

    private static String failure(String label, String error) {
        return error == null ? null : label + ": " + error;
    }

    private synchronized void profileDone(Round round, String error) {
        if (!active(round, 0))
            return;
        // The stage advances before the observer is told, so a start() made from inside that
        // callback joins with profileFinished already set.
        round.stage = 1;
        round.profileFinished = true;
        round.profileError = error;
        if (round.observer != null)
            round.observer.profileFinished(error);
        // Checked again because the observer callback may have started a replacing round, or the
        // session may have stopped being current.
        if (!active(round, 1))
            return;
        // A profile error skips the other stages and finishes with historyOngoing false.
        if (error != null) {
            round.error = failure("Profile", error);
            finish(round, false);
            return;
        }
        backend.preferences(round.session, e -> preferencesDone(round, e));
    }

    private synchronized void preferencesDone(Round round, String error) {
        if (!active(round, 1))
            return;
        round.stage = 2;
        // A preferences error is only recorded, as in "Preferences: timeout", and the upload stage
        // still runs.
        round.error = failure("Preferences", error);
        backend.uploads(round.session, e -> uploadsDone(round, e));
    }

    private synchronized void uploadsDone(Round round, String error) {
        if (!active(round, 2))
            return;
        round.stage = 3;
        // The earliest error wins: if preferences and uploads both fail, only the Preferences
        // message is reported.
        if (round.error == null)
            round.error = failure("Upload queue", error);
        backend.history(round.session, (e, ongoing) -> historyDone(round, e, ongoing));
    }

    private synchronized void historyDone(Round round, String error, boolean ongoing) {
        if (!active(round, 3))
            return;
        if (round.error == null)
            round.error = failure("History", error);
        finish(round, ongoing);
    }

    /**
     * Callers already hold the lock. The round is removed before the observer runs, so the
     * observer can start a fresh round for the same origin.
     */
    private void finish(Round round, boolean historyOngoing) {
        rounds.remove(round.session.origin);
        if (round.observer != null)
            round.observer.finished(new Result(round.error, historyOngoing));
    }
}
