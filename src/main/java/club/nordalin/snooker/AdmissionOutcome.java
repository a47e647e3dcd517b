/*
 * Decides whether an error is a final server refusal: only a ServerFailure with status 403 and one
 * of four codes, or status 409 and one of two codes, qualifies. mayDiscard then requires that
 * refusal together with four caller-supplied state flags.
 */
package club.nordalin.snooker;

final class AdmissionOutcome {
    interface ServerFailure {
        String responseCode();
        int responseStatus();
    }

    private AdmissionOutcome() {}

    /** Only these HTTP responses count as a definitive refusal. */
    static boolean definitive(Throwable error) {
        // Any other error type, and null, is never definitive.
        if (!(error instanceof ServerFailure)) return false;
        ServerFailure failure = (ServerFailure) error;
        String code = failure.responseCode();
        if (failure.responseStatus() == 403) {
            return "SAVED_MATCH_LIMIT_REACHED".equals(code)
                    || "PLAYER_LIMIT_REACHED".equals(code)
                    || "MASTER_ACTIVATION_REQUIRED".equals(code)
                    || "ACTIVATION_EXPIRED".equals(code);
        }
        return failure.responseStatus() == 409
                && ("MATCH_LIMIT_REACHED".equals(code)
                || "MATCH_CONTROL_IN_USE".equals(code));
    }

    static boolean mayDiscard(Throwable error, boolean retryable,
            boolean freshAdmission, boolean resumedSession,
            boolean generationCurrent) {
        // All five conditions must hold; for example, a definitive 409 with resumedSession true
        // still returns false.
        return definitive(error) && retryable && !freshAdmission
                && !resumedSession && generationCurrent;
    }
}
