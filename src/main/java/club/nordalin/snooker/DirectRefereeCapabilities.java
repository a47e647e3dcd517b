/*
 * Hides referee control capabilities that the peer's protocol version lacks. Score editing and the
 * match log need version 3, cancelling needs 2, rerack and end match need 1, and all others are
 * always allowed.
 */
package club.nordalin.snooker;

import java.util.ArrayList;

final class DirectRefereeCapabilities {
    static final int CONTROLS_VERSION = 3;

    private DirectRefereeCapabilities() {}

    static boolean extended(String capability) {
        return "CONTROL_RERACK".equals(capability)
                || "CONTROL_END_MATCH".equals(capability);
    }

    /**
     * For example, peer version 2 permits CONTROL_CANCEL_MATCH and CONTROL_RERACK but not
     * CONTROL_EDIT_SCORE.
     */
    static boolean permits(String capability, int peerVersion) {
        if ("CONTROL_EDIT_SCORE".equals(capability)
                || "CONTROL_MATCH_LOG".equals(capability)) {
            return peerVersion >= CONTROLS_VERSION;
        }
        if ("CONTROL_CANCEL_MATCH".equals(capability)) return peerVersion >= 2;
        return !extended(capability) || peerVersion >= 1;
    }

    static String[] visible(String[] capabilities, int peerVersion) {
        ArrayList<String> result = new ArrayList<>();
        for (String capability : capabilities) {
            if (permits(capability, peerVersion)) result.add(capability);
        }
        return result.toArray(new String[0]);
    }
}
