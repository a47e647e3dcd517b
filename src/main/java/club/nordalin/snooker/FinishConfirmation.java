/*
 * Confirm step of the award-frame or end-match dialog. run() hands the picked flag, the chosen
 * winner and the presented token to MainActivity.confirmFinish, which does nothing until a side
 * was picked and then checks the token against the current result entry.
 */
package club.nordalin.snooker;

import android.app.AlertDialog;

/**
 * Runnable forwarding to MainActivity. The arrays and dialog array are read when run() executes,
 * so their contents may have changed since construction.
 */
public final class FinishConfirmation implements Runnable {
    public final MainActivity activity;
    public final boolean[] picked;
    public final int[] winner;
    public final String token;
    public final MatchEngine.State presented;
    public final AlertDialog[] dialog;
    /**
     * True for END MATCH by concession, false for awarding the frame; it also picks which
     * result-entry purpose the check uses.
     */
    public final boolean endMatch;

    public FinishConfirmation(MainActivity activity, boolean[] picked, int[] winner, String token, MatchEngine.State presented, AlertDialog[] dialog, boolean endMatch) {
        this.activity = activity;
        this.picked = picked;
        this.winner = winner;
        this.token = token;
        this.presented = presented;
        this.dialog = dialog;
        this.endMatch = endMatch;
    }

    @Override
    public final void run() {
        this.activity.confirmFinish(this.picked, this.winner, this.token, this.presented, this.dialog, this.endMatch);
    }
}
