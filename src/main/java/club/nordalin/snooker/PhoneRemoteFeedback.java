/*
 * Turns remote connection flags and status strings from the controlling device into a connection
 * stage, user messages, a failure test and vibration patterns. The methods are static and keep no
 * state.
 */
package club.nordalin.snooker;

/** Presentation-independent remote-input feedback policy. */
final class PhoneRemoteFeedback {
    private PhoneRemoteFeedback() {}

    static String directStage(boolean introMode, boolean sawSnapshot, boolean open,
            boolean invalidControls, boolean inactive, boolean closing,
            boolean refereeSendFailed) {
        // Any failure flag forces OFFLINE before intro mode or snapshot state is considered.
        if (!open || invalidControls || inactive || closing || refereeSendFailed) {
            return "OFFLINE";
        }
        // Intro mode wins; otherwise WAITING once a snapshot has been seen, and CONNECTING before
        // that.
        return introMode ? "CONNECTED" : sawSnapshot ? "WAITING" : "CONNECTING";
    }

    static String rejection(String status) {
        if ("CONTEXT_CHANGED".equals(status) || "LOCAL_INPUT_PRIORITY".equals(status))
            return "Controls changed. Check the table and try again.";
        if ("DRAFT_CHANGED".equals(status))
            return "The match changed. Open Edit score again; nothing was overwritten.";
        if ("DRAFT_INVALID".equals(status))
            return "These points or reds are unavailable in the current stage. Review the controlling device.";
        if ("NOT_RECEIVED".equals(status)) return "Input was not received. Check the table and try again.";
        if ("BUSY".equals(status)) return "The controlling device is busy. Try again.";
        if ("NOT_SAVED".equals(status)) return "Input could not be saved on the controlling device.";
        if ("INPUT_UNAVAILABLE".equals(status))
            return "This action is unavailable. Check the current match state.";
        // Unrecognised and null statuses get this generic message.
        return "Input was not applied. Check the controlling device.";
    }

    static boolean isFailure(String status) {
        // Null and empty statuses mean there is no outcome yet, so they are not failures.
        return status != null && !status.isEmpty() && !"APPLIED".equals(status);
    }

    static long[] haptic(String status) {
        // REJECTED is the only four-element pattern; any unrecognised status, including null, gets
        // the last one.
        if ("REJECTED".equals(status)) return new long[] {0L, 35L, 65L, 35L};
        if ("ACCEPTED".equals(status)) return new long[] {0L, 42L};
        if ("HELD".equals(status)) return new long[] {0L, 55L};
        return new long[] {0L, 36L};
    }
}
