package club.nordalin.snooker;

/**
 * Decides whether a captured ticket may still start: a later {@link #preempt()} or the ticket's
 * expiry rules it out, and each ticket starts at most once.
 */
final class PhoneInputPriority {
    /**
     * Every method that touches started is synchronized on the owning PhoneInputPriority.
     */
    static final class Ticket {
        private final long generation;
        final long validUntilElapsed;
        private boolean started;

        Ticket(long generation, long validUntilElapsed) {
            this.generation = generation;
            this.validUntilElapsed = validUntilElapsed;
        }
    }

    private long generation;

    /**
     * The ticket records the current generation, so any later preempt rules it out.
     */
    synchronized Ticket capture(long validUntilElapsed) {
        return new Ticket(generation, validUntilElapsed);
    }

    /** Invalidates every ticket captured so far. */
    synchronized void preempt() { generation++; }

    /** Atomically starts an unexpired, unpreempted ticket exactly once. */
    synchronized boolean begin(Ticket ticket, long nowElapsed) {
        // Expiry is exclusive: a start exactly at validUntilElapsed is refused.
        if (ticket == null || ticket.started || ticket.generation != generation
                || nowElapsed >= ticket.validUntilElapsed) {
            return false;
        }
        ticket.started = true;
        return true;
    }

    /**
     * Only unstarted tickets count as superseded. Expiry is not considered here.
     */
    synchronized boolean superseded(Ticket ticket) {
        return ticket != null && !ticket.started && ticket.generation != generation;
    }
}
