/*
 * Positive button of the free-ball dialog. MainActivity.confirmFreeBall refuses while nominated[0]
 * is 0 and writes a prompt into summary. Otherwise it passes potted[0] to apply, which checks that
 * the entry is still current before sending.
 */
package club.nordalin.snooker;

import android.widget.TextView;

import java.util.function.IntConsumer;

/**
 * Runnable that hands its held values to MainActivity's handler unchanged and in declared order.
 */
public final class FreeBallConfirmation implements Runnable {
    public final MainActivity activity;
    public final int[] nominated;
    public final TextView summary;
    public final int[] potted;
    public final IntConsumer apply;

    public FreeBallConfirmation(MainActivity activity, int[] nominated, TextView summary, int[] potted, IntConsumer apply) {
        this.activity = activity;
        this.nominated = nominated;
        this.summary = summary;
        this.potted = potted;
        this.apply = apply;
    }

    @Override
    public final void run() {
        this.activity.confirmFreeBall(this.nominated, this.summary, this.potted, this.apply);
    }
}
