/*
 * Replays a journal's effective events once, in the constructor, to build per-player statistics
 * for sides 0 and 1. Each shot updates a mutable Accumulator for the shooter, and sometimes for
 * the opponent. Loop-local state tracks the current frame: who is at the table, each side's frame
 * score, the largest deficit each side has faced, the pending break-off rating, the scoring streak
 * and any open split. Frame ends, re-racks, score edits and the match end reset or close that
 * state. The accumulators are then copied into immutable Side snapshots, which are read through
 * side().
 */
package club.nordalin.snooker;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class MarkerPadStatistics {

    /**
     * These are the events from effectiveEvents() that the statistics were computed from.
     */
    public final List<MarkerPadJournal.Event> entries;
    private final Side[] sides;
    public final long observations;

    /**
     * Seeds the break-off rating and exact comeback tracking of the first frame from the
     * baseline's openingVerified flag.
     */
    public MarkerPadStatistics(MarkerPadJournal journal) {
        this(journal, journal.baseline.openingVerified);
    }

    /**
     * openingVerified decides whether the first frame, which starts from the baseline's side and
     * scores, has its break-off rated and its comeback measured; when false, that frame's winner
     * gets an unknown comeback.
     */
    MarkerPadStatistics(MarkerPadJournal journal, boolean openingVerified) {
        Objects.requireNonNull(journal, "journal");
        entries = journal.effectiveEvents();
        Accumulator[] rows = new Accumulator[]{new Accumulator(), new Accumulator()};
        int side = journal.baseline.side;
        long[] rack = new long[]{journal.baseline.points(0), journal.baseline.points(1)};
        // Deficits start from the baseline score: at 20 to 35, side 0 is already 15 behind and
        // side 1 is 0 behind.
        long[] behindBy = new long[]{Math.max(0L, rack[1] - rack[0]),
                Math.max(0L, rack[0] - rack[1])};
        // opening is the frame's breaking side, and reserved is the opener whose break-off is
        // judged by the next shot. unreplied is the side that scored last, with unanswered as its
        // running streak. split is the side that potted on a split shot, whose next shot is rated
        // in group 4. A value of -1 means none.
        int opening = side, reserved = -1, unreplied = -1, split = -1;
        long unanswered = 0L;
        // exactComeback holds only while the frame's score has been tracked from zero or vouched
        // for; pending holds until the frame's first shot is seen.
        boolean exactComeback = openingVerified, pending = openingVerified;
        for (MarkerPadJournal.Event event : entries) {
            if (event.kind == MarkerPadJournal.Kind.SHOT) {
                int shooter = event.number("side"), guest = 1 - shooter;
                Accumulator row = rows[shooter], foe = rows[guest];
                // A shot by the other side ends the visit of the side at the table, even without a
                // select event.
                if (shooter != side) {
                    rows[side].closeVisit(true);
                    split = -1;
                }
                // Enum.valueOf throws IllegalArgumentException for an unknown name, so one
                // unrecognized outcome, intent or flag aborts the whole construction.
                MarkerObservation.Outcome outcome = MarkerObservation.Outcome
                        .valueOf(event.text("outcome"));
                MarkerObservation.Intent intent = MarkerObservation.Intent
                        .valueOf(event.text("intent"));
                Set<MarkerObservation.Flag> flags = EnumSet.noneOf(MarkerObservation.Flag.class);
                for (String id : (List<String>) event.payload().get("flags"))
                    flags.add(MarkerObservation.Flag.valueOf(id));
                boolean pot = outcome == MarkerObservation.Outcome.POT;
                boolean miss = outcome == MarkerObservation.Outcome.MISS;
                boolean foul = outcome == MarkerObservation.Outcome.FOUL;
                boolean good = outcome == MarkerObservation.Outcome.SAFETY_GOOD;
                boolean bad = outcome == MarkerObservation.Outcome.SAFETY_BAD;
                boolean escape = flags.contains(MarkerObservation.Flag.SNOOKER_ESCAPE);
                boolean attackFoul = foul && intent == MarkerObservation.Intent.ATTACK;
                row.observations++;
                row.visited = true;
                // A break-off that neither potted nor fouled is judged by the reply: an opponent
                // pot charges the opener a failure, and any other opponent shot is a success. A
                // further shot by the opener leaves it unrated.
                if (reserved >= 0) {
                    if (shooter != reserved)
                        rows[reserved].rate(6, pot ? -1 : 1);
                    reserved = -1;
                }
                // Only the frame's first shot is considered, and only if the opener takes it; a
                // pot or foul is rated at once, and anything else is deferred to the next shot.
                if (pending) {
                    if (shooter == opening) {
                        if (pot || foul) row.rate(6, pot ? 1 : -1);
                        else reserved = opening;
                    }
                    pending = false;
                }
                if (pot) {
                    int ball = event.number("ball");
                    row.balls++;
                    row.points += ball;
                    row.totalPoints += ball;
                    row.run += ball;
                    row.runBalls++;
                    // trailingReds counts balls worth 1 at the current end of the run, and any
                    // other ball resets it, so a run worth 1, 7, 1, 1 ends with 2.
                    row.trailingReds = ball == 1 ? row.trailingReds + 1 : 0;
                    row.highest = Math.max(row.highest, row.run);
                    row.mostBalls = Math.max(row.mostBalls, row.runBalls);
                    // consecutive spans visits: only a miss, foul or bad safety by this side, or a
                    // frame end, re-rack or score edit, resets it, so a good safety keeps the
                    // streak.
                    row.consecutive++;
                    row.mostConsecutive = Math.max(row.mostConsecutive, row.consecutive);
                    rack[shooter] += ball;
                } else if (miss || foul || bad) {
                    row.consecutive = 0L;
                }
                // A foul's penalty goes to the opponent's frame score and totalPoints, and to this
                // side's foulPoints.
                if (foul) {
                    row.fouls++;
                    int penalty = event.number("penalty");
                    row.foulPoints += penalty;
                    foe.totalPoints += penalty;
                    rack[guest] += penalty;
                }
                // A foul counts as scoring for the opponent. For example, side 0 pots 1 and side 1
                // then fouls for 4, so side 0's unanswered streak is 5; a later pot of 1 by side 1
                // restarts the streak at 1 for side 1.
                if (pot || foul) {
                    int scorer = pot ? shooter : guest;
                    int points = pot ? event.number("ball") : event.number("penalty");
                    unanswered = scorer == unreplied ? unanswered + points : points;
                    rows[scorer].unanswered = Math.max(rows[scorer].unanswered, unanswered);
                    unreplied = scorer;
                }
                // After every shot, each side's worst deficit in this frame is raised if needed;
                // that figure becomes the comeback if the side wins the frame.
                for (int index = 0; index < 2; index++)
                    behindBy[index] = Math.max(behindBy[index],
                            rack[1 - index] - rack[index]);
                // && binds tighter than ||, so a miss always fails the pot rate, an attacking foul
                // fails it unless flagged as a snooker escape, and safeties count as neither.
                row.rate(0, pot ? 1 : miss || attackFoul && !escape ? -1 : 0);
                // A safety failure is a bad safety, or a foul played with safety intent that was
                // not a snooker escape.
                row.rate(1, good ? 1 : bad || foul && intent == MarkerObservation.Intent.SAFETY
                        && !escape ? -1 : 0);
                if (flags.contains(MarkerObservation.Flag.LONG))
                    row.rate(2, pot ? 1 : miss || attackFoul ? -1 : 0);
                if (flags.contains(MarkerObservation.Flag.REST))
                    row.rate(3, pot ? 1 : miss || attackFoul ? -1 : 0);
                // An escape attempt fails only by fouling; pots, misses and safeties of either
                // quality all count as escaping.
                if (escape)
                    row.rate(5, foul ? -1 : pot || good || bad || miss ? 1 : 0);
                if (flags.contains(MarkerObservation.Flag.PLANT) && pot) row.plants++;
                if (flags.contains(MarkerObservation.Flag.FLUKE)) row.flukes++;
                if (flags.contains(MarkerObservation.Flag.KICK)) row.kicks++;
                // LUCK takes precedence over UNLUCK when both flags are set.
                int luck = flags.contains(MarkerObservation.Flag.LUCK) ? 1
                        : flags.contains(MarkerObservation.Flag.UNLUCK) ? -1 : 0;
                boolean pressure = flags.contains(MarkerObservation.Flag.UNDER_PRESSURE);
                boolean safetySplit = flags.contains(MarkerObservation.Flag.SPLIT);
                // A snooker counts as random when the shot did not pot and either was not a good
                // safety or was flagged lucky.
                if (flags.contains(MarkerObservation.Flag.SNOOKER_MADE)) {
                    row.snookersMade++;
                    if (!pot && (!good || luck == 1)) row.randomSnookers++;
                }
                if (luck != 0) {
                    row.luck += luck;
                    row.luckMarks++;
                }
                if (pressure) row.pressureMarks++;
                // Only the first matching case applies: a pot or good safety under pressure gives
                // +1; otherwise luck gives +1 to the shooter and -1 to the opponent; otherwise any
                // other shot under pressure gives -1; otherwise bad luck gives -1 to the shooter
                // and +1 to the opponent. A lucky pot under pressure therefore counts only as the
                // pressure success.
                if ((pot || good) && pressure) {
                    row.psycho++;
                    row.psychoEvents++;
                } else if (luck == 1) {
                    row.psycho++;
                    foe.psycho--;
                    row.psychoEvents++;
                    foe.psychoEvents++;
                } else if (!pot && pressure) {
                    row.psycho--;
                    row.psychoEvents++;
                } else if (luck == -1) {
                    row.psycho--;
                    foe.psycho++;
                    row.psychoEvents++;
                    foe.psychoEvents++;
                }
                // A split shot that pots opens a split for the shooter. A split shot that does not
                // pot is rated directly, failing on a miss or attacking foul, and clears the
                // split. Otherwise the owner's follow-up succeeds if it attacks (pot, miss or
                // attacking foul) and fails on a safety or other foul.
                if (safetySplit && pot && split < 0) split = shooter;
                else if (safetySplit && !pot) {
                    row.rate(4, miss || attackFoul ? -1 : 0);
                    split = -1;
                } else if (split == shooter) {
                    row.rate(4, pot || miss || attackFoul ? 1 : good || bad || foul ? -1 : 0);
                    if (!safetySplit) split = -1;
                }
                // The visit continues only after a pot that leaves the shooter at the table; any
                // other shot closes it and drops an open split.
                side = event.number("nextSide");
                if (!pot || side != shooter) {
                    row.closeVisit(true);
                    split = -1;
                }
            } else if (event.kind == MarkerPadJournal.Kind.SELECT) {
                // Before the frame's first shot, selecting a side also makes it the frame's
                // opener.
                int selected = event.number("side");
                if (selected != side) {
                    rows[side].closeVisit(true);
                    split = -1;
                }
                if (pending) opening = selected;
                side = selected;
            } else if (event.kind == MarkerPadJournal.Kind.END_FRAME) {
                // Losing a frame always costs a psychometer point. The winner's comeback is the
                // largest deficit it faced in the frame, so trailing 0 to 40 and then winning
                // gives 40. If the frame was not tracked exactly, the side's comeback becomes
                // unknown for the whole match.
                int winner = event.number("winner"), loser = 1 - winner;
                rows[loser].psycho--;
                rows[loser].psychoEvents++;
                rows[winner].comebackUnknown |= !exactComeback;
                if (exactComeback)
                    rows[winner].comeback = Math.max(rows[winner].comeback, behindBy[winner]);
                for (int index = 0; index < 2; index++) {
                    rows[index].closeVisit(true);
                    rows[index].consecutive = 0L;
                }
                // The next frame starts from zero with the given starter, who also breaks off and
                // is rated.
                side = opening = event.number("nextStarter");
                rack = new long[]{0L, 0L};
                behindBy = new long[]{0L, 0L};
                exactComeback = pending = true;
                reserved = unreplied = split = -1;
                unanswered = 0L;
            } else if (event.kind == MarkerPadJournal.Kind.RERACK) {
                for (int index = 0; index < 2; index++) {
                    rows[index].closeVisit(true);
                    rows[index].consecutive = 0L;
                }
                // A re-rack restarts the frame like a new one, but without any winner, psychometer
                // or comeback effect.
                side = opening = event.number("starter");
                rack = new long[]{0L, 0L};
                behindBy = new long[]{0L, 0L};
                exactComeback = pending = true;
                reserved = unreplied = split = -1;
                unanswered = 0L;
            } else if (event.kind == MarkerPadJournal.Kind.EDIT_SCORE) {
                for (int index = 0; index < 2; index++) {
                    rows[index].closeVisit(true);
                    rows[index].consecutive = 0L;
                }
                // Replacing the frame score means the deficits so far no longer hold, so this
                // frame's comeback becomes unknown and its break-off is no longer rated.
                List<Number> points = (List<Number>) event.payload().get("points");
                rack = new long[]{points.get(0).longValue(), points.get(1).longValue()};
                exactComeback = pending = false;
                reserved = unreplied = split = -1;
                unanswered = 0L;
            } else if (event.kind == MarkerPadJournal.Kind.END_MATCH) {
                // Closing here still counts trailing reds; a deferred break-off rating is dropped.
                for (int index = 0; index < 2; index++)
                    rows[index].closeVisit(true);
                pending = false;
                reserved = -1;
            }
        }
        // The final close passes false, so reds at the end of a visit still open when the journal
        // ends are not added to singleReds.
        for (Accumulator row : rows) row.closeVisit(false);
        sides = new Side[]{new Side(rows[0]), new Side(rows[1])};
        observations = sides[0].observations + sides[1].observations;
    }

    /**
     * Only 0 and 1 are valid side indexes.
     */
    public Side side(int index) {
        if (index < 0 || index > 1) throw new IllegalArgumentException("Invalid side");
        return sides[index];
    }

    /**
     * Neutral outcomes were never counted, so attempts holds only successes plus failures.
     */
    public static final class Rate {
        public final long successes, failures, attempts;

        private Rate(long successes, long failures) {
            this.successes = successes;
            this.failures = failures;
            attempts = successes + failures;
        }

        /**
         * Returns null when there were no attempts; 3 successes and 1 failure give 75.0.
         */
        public Double percent() {
            return attempts == 0L ? null : successes * 100.0 / attempts;
        }
    }

    /**
     * Holds per-side figures copied from an Accumulator once replay ends; -1 marks an unknown
     * comebackFrom or an average with no data.
     */
    public static final class Side {
        public final long observations, balls, points, totalPoints, fouls, foulPoints,
                plants, flukes, kicks, snookersMade, randomSnookers, luckMarks, pressureMarks,
                psychoEvents, visits, ballsInVisit, ballsInRow, breaks30, breaks50,
                breaks100, pointsWithoutReply, comebackFrom, singleReds, frameFouls = -1L;
        public final int highestBreak, luckmeter, psychometer;
        public final double averageBreak, averageFoul;
        public final Rate pot, safety, longPot, restPot, split, escape, breakOff, total;

        private Side(Accumulator row) {
            pot = row.rate(0);
            safety = row.rate(1);
            longPot = row.rate(2);
            restPot = row.rate(3);
            split = row.rate(4);
            escape = row.rate(5);
            breakOff = row.rate(6);
            // total sums only the pot, safety and break-off counts; the long, rest, split and
            // escape groups are left out.
            total = new Rate(pot.successes + safety.successes + breakOff.successes,
                    pot.failures + safety.failures + breakOff.failures);
            observations = row.observations;
            balls = row.balls;
            points = row.points;
            totalPoints = row.totalPoints;
            fouls = row.fouls;
            foulPoints = row.foulPoints;
            plants = row.plants;
            flukes = row.flukes;
            kicks = row.kicks;
            snookersMade = row.snookersMade;
            randomSnookers = row.randomSnookers;
            luckMarks = row.luckMarks;
            pressureMarks = row.pressureMarks;
            psychoEvents = row.psychoEvents;
            highestBreak = row.highest;
            luckmeter = bounded(row.luck);
            psychometer = bounded(row.psycho);
            // visits reports productive visits, those with at least two balls potted, which also
            // divide averageBreak: two such visits of 12 and 40 give 26.0.
            visits = row.productiveVisits;
            ballsInVisit = row.mostBalls;
            ballsInRow = row.mostConsecutive;
            breaks30 = row.breaks30;
            breaks50 = row.breaks50;
            breaks100 = row.breaks100;
            pointsWithoutReply = row.unanswered;
            comebackFrom = row.comebackUnknown ? -1L : row.comeback;
            singleReds = row.singleReds;
            averageBreak = row.productiveVisits == 0L ? -1.0
                    : (double) row.productivePoints / row.productiveVisits;
            averageFoul = fouls == 0L ? -1.0 : (double) foulPoints / fouls;
        }
    }

    /**
     * Clamps to -7..7, so 9 becomes 7 and -12 becomes -7.
     */
    private static int bounded(int value) {
        return Math.max(-7, Math.min(7, value));
    }

    /**
     * Holds mutable per-side tallies written during replay; run, runBalls, trailingReds and
     * visited describe the visit in progress, and closeVisit resets them.
     */
    private static final class Accumulator {
        long observations, balls, points, totalPoints, fouls, foulPoints,
                plants, flukes, kicks, snookersMade, randomSnookers, luckMarks, pressureMarks,
                psychoEvents, productiveVisits, productivePoints, visits,
                mostBalls, consecutive, mostConsecutive, unanswered,
                breaks30, breaks50, breaks100, singleReds;
        int highest, run, runBalls, luck, psycho, trailingReds;
        boolean visited;
        boolean comebackUnknown;
        long comeback;
        // Groups: 0 pot, 1 safety, 2 long pot, 3 rest pot, 4 split, 5 escape, 6 break-off
        final long[][] rates = new long[7][2];

        /**
         * A positive sign counts as a success, a negative one as a failure, and zero is ignored.
         */
        void rate(int group, int sign) {
            if (sign > 0) rates[group][0]++;
            else if (sign < 0) rates[group][1]++;
        }

        Rate rate(int group) {
            return new Rate(rates[group][0], rates[group][1]);
        }

        /**
         * Ends the side's current visit: it counts the visit if a shot was taken, credits the run
         * to each break threshold it reaches (so 57 counts for 30 and 50), and records a
         * productive visit with its points when two or more balls were potted. When the flag is
         * true, trailing reds go to singleReds. A second call with no shots in between changes
         * nothing, since the run is zeroed.
         */
        void closeVisit(boolean snooker) {
            if (visited) visits++;
            if (runBalls >= 2) {
                productiveVisits++;
                productivePoints += run;
            }
            if (run >= 30) breaks30++;
            if (run >= 50) breaks50++;
            if (run >= 100) breaks100++;
            if (snooker) singleReds += trailingReds;
            trailingReds = runBalls = run = 0;
            visited = false;
        }
    }
}
