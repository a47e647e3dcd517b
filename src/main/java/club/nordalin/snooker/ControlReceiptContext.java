package club.nordalin.snooker;

/**
 * Accepts a control receipt only while origin, token, device, account and the
 * selected match stayed the same from start through completion.
 */
final class ControlReceiptContext {
    private ControlReceiptContext() {}

    static boolean accepts(SyncStore.Config start, SyncStore.Config send, SyncStore.Config completion,
                          String requestedMatchId, boolean queued) {
        if (start == null || send == null || completion == null || requestedMatchId == null) return false;
        // Send and completion must agree on session, both epochs and the requested match. Start
        // has to share the session, the selection epoch and the requested match.
        if (!sameSession(start, send) || !sameSession(send, completion)
                || start.selectionEpoch != send.selectionEpoch
                || !requestedMatchId.equals(start.selectedMatchId)
                || send.connectionEpoch != completion.connectionEpoch
                || send.selectionEpoch != completion.selectionEpoch
                || !requestedMatchId.equals(send.selectedMatchId)
                || !requestedMatchId.equals(completion.selectedMatchId)) return false;
        // An unqueued command must be sent on the same connection it started on.
        if (!queued) return start.connectionEpoch == send.connectionEpoch;
        // Queued commands may have been sent after at most one reconnect.
        return send.accountSession && send.ready() && completion.ready()
                && send.connectionEpoch >= start.connectionEpoch
                && send.connectionEpoch - start.connectionEpoch <= 1L;
    }

    private static boolean sameSession(SyncStore.Config left, SyncStore.Config right) {
        return left.origin.equals(right.origin) && left.token.equals(right.token)
                && left.deviceId.equals(right.deviceId)
                && left.accountId.equals(right.accountId)
                && left.accountSession == right.accountSession;
    }
}
