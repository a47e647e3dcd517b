/*
 * One instance per colour ball of the free-ball dialog. A first tap makes value the nominated
 * colour and updates summary. A second tap on the same colour confirms at once through apply, with
 * the current potted count.
 */
package club.nordalin.snooker;

import android.widget.TextView;

import java.util.function.IntConsumer;

/**
 * Runnable forwarding its held values to MainActivity in declared order. The arrays are shared, so
 * the handler sees current contents.
 */
public final class FreeBallNomination implements Runnable {
    public final MainActivity activity;
    public final int[] nominated;
    /**
     * The colour this ball stands for, 2 (yellow) to 7 (black), as indexed in MainActivity's ball
     * names.
     */
    public final int value;
    public final MatchEngine.State state;
    public final TextView summary;
    public final int[] potted;
    public final IntConsumer apply;

    public FreeBallNomination(MainActivity activity, int[] nominated, int value, MatchEngine.State state, TextView summary, int[] potted, IntConsumer apply) {
        this.activity = activity;
        this.nominated = nominated;
        this.value = value;
        this.state = state;
        this.summary = summary;
        this.potted = potted;
        this.apply = apply;
    }

    @Override
    public final void run() {
        this.activity.nominateFreeBall(this.nominated, this.value, this.state, this.summary, this.potted, this.apply);
    }
}
