/*
 * Allows a failed takeover to be replaced only when a takeover is in flight, an earlier receipt
 * existed, the state matches and the match is registered.
 */
package club.nordalin.snooker;

/** Decides whether a failed takeover may be replaced. */
final class TakeoverReceiptRecovery {
    private TakeoverReceiptRecovery() {}

    static boolean mayReplace(Throwable error, boolean takeoverInFlight,
            boolean previousReceiptExisted, boolean authoritativeStateMatches,
            boolean matchRegistered) {
        // The error must also be an AdmissionOutcome.ServerFailure with status 403 and one of two
        // activation codes; anything else, including null, gives false.
        return takeoverInFlight && previousReceiptExisted && authoritativeStateMatches
                && matchRegistered && error instanceof AdmissionOutcome.ServerFailure
                && ((AdmissionOutcome.ServerFailure) error).responseStatus() == 403
                && ("MASTER_ACTIVATION_REQUIRED".equals(
                        ((AdmissionOutcome.ServerFailure) error).responseCode())
                        || "ACTIVATION_EXPIRED".equals(((AdmissionOutcome.ServerFailure) error)
                        .responseCode()));
    }
}
