/*
 * Builds up to five numbered warning deadlines, counting down to 1 at one-second steps, and hands
 * them out in due order. poll moves a shared cursor past every due warning and keeps only the
 * latest one that is at most 120 ms late. dueTrain joins the warnings that follow it into one
 * train, and started, called with that train, skips them.
 */
package club.nordalin.snooker;

/**
 * Target-time scheduler for the counted warning cues. It orders the warnings, joins
 * consecutive ones into trains and drops warnings that are too late.
 */
public final class TimedCueSchedule {
    public static final long MAX_LATENESS_MILLIS = 120;
    private static final long VOICE_CLEARANCE_MILLIS =
            TimedCuePcm.durationMillis(TimedCuePcm.Sound.FIVE_SECONDS) + 10120;

    public static final class Train {
        public final long deadlineMillis;
        public final int firstNumber;
        public final int count;
        private Train(long deadlineMillis, int firstNumber, int count) {
            this.deadlineMillis = deadlineMillis;
            this.firstNumber = firstNumber;
            this.count = count;
        }
        /**
         * True when the train's last number is 1, since numbers fall by one per warning: a train
         * starting at 3 with count 3 covers 3, 2 and 1.
         */
        public boolean endsAtShotExpiry() {
            return firstNumber == count;
        }
    }

    private final long[] deadlines = new long[5];
    private final int[] numbers = new int[5];
    private int size;
    private int cursor;
    /**
     * Deadline of the warning last returned by poll, and -1 until one is.
     */
    private long lastDeadline = -1;

    public TimedCueSchedule(long trustworthyStart, long warningAdvance, long target) {
        if (trustworthyStart < 0 || warningAdvance <= 0 || target <= 10000) return;
        // Offsets rise as n falls, so the skips can only trim the start or the end and the stored
        // numbers stay consecutive. For example, an advance of 7000 gives offsets 2000 to 6000 for
        // numbers 5 down to 1.
        for (int n = 5; n >= 1; n--) {
            long offset = warningAdvance - n * 1000L;
            if (offset <= 0
                    || target - offset < VOICE_CLEARANCE_MILLIS
                    || trustworthyStart > Long.MAX_VALUE - offset) continue;
            deadlines[size] = trustworthyStart + offset;
            numbers[size++] = n;
        }
    }

    public long nextDeadlineMillis() { return cursor < size ? deadlines[cursor] : -1; }

    int remainingWarnings() { return size - cursor; }

    public long lastDeadlineMillis() { return lastDeadline; }

    public boolean includesShotExpiry() {
        return size > 0 && numbers[size - 1] == 1;
    }

    public Train takeTrain(long now) {
        Train train = dueTrain(now);
        if (train != null) started(train);
        return train;
    }

    Train dueTrain(long now) {
        int last = poll(now);
        if (last == 0) return null;
        long finalDeadline = lastDeadline;
        // Following warnings one second apart join the train; started() advances the cursor past them.
        int index = cursor;
        int count = 1;
        while (index < size
                && deadlines[index] == finalDeadline + count * 1000L
                && numbers[index] == last - count) {
            count++;
            index++;
        }
        return new Train(finalDeadline, last, count);
    }

    void started(Train train) {
        // poll has already moved the cursor past the first warning, so only the count - 1
        // followers remain to skip.
        cursor += train.count - 1;
    }

    /** Returns the latest due warning that is still within the allowed lateness, or 0. */
    public int poll(long now) {
        int current = 0;
        // Late warnings are consumed but not returned. At now 3050 with deadlines 2000 and 3000,
        // the first is 1050 ms late and dropped, and 4 is returned.
        while (cursor < size && deadlines[cursor] <= now) {
            if (now - deadlines[cursor] <= MAX_LATENESS_MILLIS) {
                current = numbers[cursor];
                lastDeadline = deadlines[cursor];
            }
            cursor++;
        }
        return current;
    }
}
