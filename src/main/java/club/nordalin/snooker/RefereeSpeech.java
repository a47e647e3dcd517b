/*
 * Builds the referee's spoken announcements for a snooker match as lists of segments, each tagged
 * with a language, an optional raw player name and a pause after it. The public entry points
 * (previews, plain, start, policy) assemble segments through the private helpers words, name,
 * side, visit and result, then wrap them in an immutable Announcement. policy compares the match
 * state before and after one action and decides what to call: pots, fouls, ended breaks, and frame
 * and match results. spokenName and languageOf shape how names are read, and playbackText strips
 * end punctuation from paused fixed phrases before speech.
 */
package club.nordalin.snooker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class RefereeSpeech {
    /**
     * Shared empty result returned whenever nothing should be said; callers can test it with
     * isEmpty.
     */
    private static final Announcement SILENT = new Announcement(Collections.emptyList(), false);
    /**
     * Pauses in milliseconds added after a segment: after the foul penalty number when a break
     * call follows, after the foul call itself, and between a name or "Free ball." and the number
     * that follows.
     */
    private static final int FOUL_BREAK_PAUSE_MILLIS = 240;
    private static final int FOUL_CALL_PAUSE_MILLIS = 220;
    private static final int FREE_BALL_NUMBER_PAUSE_MILLIS = 180;
    private static final int NAME_NUMBER_PAUSE_MILLIS = 180;

    /**
     * One spoken piece: name holds the raw player name for name segments and is null for fixed
     * phrases, which playbackText relies on; language is the code the speech is in, "en", "ru" or
     * "zh" as produced in this class.
     */
    public static final class Segment {
        public final String text;
        public final String language;
        public final String name;
        public final int pauseAfterMillis;

        /**
         * Segments without an explicit pause run straight into the next one.
         */
        private Segment(String text, String language, String name) {
            this(text, language, name, 0);
        }

        private Segment(String text, String language, String name, int pauseAfterMillis) {
            this.text = text;
            this.language = language;
            this.name = name;
            this.pauseAfterMillis = pauseAfterMillis;
        }
    }

    public static final class Announcement {
        public final List<Segment> segments;
        public final boolean runningScore;

        /**
         * Copies the list, so later changes to the builder list cannot alter the announcement;
         * runningScore marks a non-terminal pot call.
         */
        private Announcement(List<Segment> segments, boolean runningScore) {
            this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
            this.runningScore = runningScore;
        }

        public boolean isEmpty() { return segments.isEmpty(); }

        /**
         * Joins segment texts with single spaces, except that a segment starting with a period
         * attaches directly, so "Ann", "versus", "Bo", "." reads "Ann versus Bo."
         */
        public String text() {
            StringBuilder out = new StringBuilder();
            for (Segment s : segments) {
                if (out.length() > 0 && !s.text.startsWith(".")) out.append(' ');
                out.append(s.text);
            }
            return out.toString();
        }
    }

    private RefereeSpeech() {}

    /**
     * Fixed English phrase with no name and no pause.
     */
    private static void words(List<Segment> out, String text) {
        out.add(new Segment(text, "en", null));
    }

    /**
     * Null or blank names add nothing; otherwise the spoken form, the detected language and the
     * raw name go into one segment.
     */
    private static void name(List<Segment> out, String text) {
        if (text == null || text.trim().isEmpty()) return;
        out.add(new Segment(spokenName(text), languageOf(text), text));
    }

    /**
     * Sample line for a language code; any code other than "ru" or "zh", including null, gets the
     * English sample.
     */
    public static Announcement preview(String language) {
        List<Segment> out = new ArrayList<>();
        if ("ru".equals(language)) out.add(new Segment("Иванов. Двадцать семь.", "ru", null));
        else if ("zh".equals(language)) out.add(new Segment("丁俊晖。二十七。", "zh", null));
        else words(out, "Twenty seven. Foul, four. Frame one.");
        return new Announcement(out, false);
    }

    public static Announcement namePreview(String text) {
        ArrayList<Segment> out = new ArrayList<>();
        name(out, text);
        return new Announcement(out, false);
    }

    /**
     * Mixes a Russian name segment, with the name-to-number pause, and an English phrase, to
     * preview speech that switches language mid-announcement.
     */
    public static Announcement aiPreview() {
        List<Segment> out = new ArrayList<>();
        out.add(new Segment("Иван", "ru", "Иван", NAME_NUMBER_PAUSE_MILLIS));
        words(out, "Twenty seven. Foul, four. Frame one.");
        return new Announcement(out, false);
    }

    /**
     * Blank text yields SILENT rather than an empty segment.
     */
    public static Announcement plain(String text) {
        if (text == null || text.trim().isEmpty()) return SILENT;
        ArrayList<Segment> out = new ArrayList<>();
        words(out, text);
        return new Announcement(out, false);
    }

    /**
     * Scans code points in order and returns on the first Cyrillic ("ru") or Han ("zh") one, so a
     * mixed name takes the language of whichever script appears first; null or other scripts only
     * give "en".
     */
    public static String languageOf(String name) {
        if (name != null) {
            for (int i = 0; i < name.length(); ) {
                int cp = name.codePointAt(i);
                i += Character.charCount(cp);
                Character.UnicodeScript s = Character.UnicodeScript.of(cp);
                if (s == Character.UnicodeScript.CYRILLIC) return "ru";
                if (s == Character.UnicodeScript.HAN) return "zh";
            }
        }
        return "en";
    }

    public static String spokenName(String name) {
        // 含小写字母的词原样读；全大写词转为首字母大写。
        String normalized = name == null ? "" : name.replaceAll("[\\s\\p{Zs}]+", " ").trim();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < normalized.length();) {
            int cp = normalized.codePointAt(i);
            // Non-letters such as spaces, apostrophes and hyphens are copied unchanged and also
            // end a word.
            if (!Character.isLetter(cp)) {
                s.appendCodePoint(cp);
                i += Character.charCount(cp);
                continue;
            }
            boolean mixedCase = false;
            int start = i;
            // A word is a run of letters plus combining marks, so letters written with separate
            // accent marks stay in one word.
            while (i < normalized.length()) {
                int wc = normalized.codePointAt(i);
                int type = Character.getType(wc);
                if (!(Character.isLetter(wc) || type == Character.NON_SPACING_MARK
                        || type == Character.COMBINING_SPACING_MARK)) break;
                mixedCase |= Character.isLowerCase(wc);
                i += Character.charCount(wc);
            }
            String word = normalized.substring(start, i);
            // Example: "O'NEIL SMITH" splits into "O", apostrophe, "NEIL", space, "SMITH" and
            // reads "O'Neil Smith", while "McKay" keeps its casing; caseless scripts such as Han
            // come out unchanged.
            if (mixedCase) {
                s.append(word);
            } else {
                int first = word.codePointAt(0);
                int firstCount = Character.charCount(first);
                s.appendCodePoint(Character.toTitleCase(first));
                // Locale.ROOT keeps the device locale from changing letters, as the Turkish dotted
                // i rules would.
                s.append(word.substring(firstCount).toLowerCase(Locale.ROOT));
            }
        }
        return s.toString();
    }

    /**
     * Name of a side's current speaker: an out-of-range team gives an empty string, a side without
     * a roster uses players[team], and otherwise teamMember picks a roster entry, clamped into
     * range and defaulting to the first when teamMember is null.
     */
    private static String player(MatchEngine.State state, int team) {
        if (team < 0 || team > 1) return "";
        if (state.teams == null || state.teams[team] == null || state.teams[team].length == 0)
            return state.players[team];
        int member = state.teamMember == null ? 0 : state.teamMember[team];
        return state.teams[team][Math.max(0, Math.min(member, state.teams[team].length - 1))];
    }

    /**
     * In doubles with a roster every member is named, joined by "and"; otherwise only the current
     * player from player is named.
     */
    private static void side(List<Segment> out, MatchEngine.State state, int team) {
        if (team < 0 || team > 1) return;
        if (state.doubles && state.teams != null && state.teams[team] != null) {
            for (int i = 0; i < state.teams[team].length; i++) {
                if (i > 0) words(out, "and");
                name(out, state.teams[team][i]);
            }
        } else name(out, player(state, team));
    }

    public static Announcement start(MatchEngine.State state) {
        return start(state, true);
    }

    public static Announcement start(MatchEngine.State state, boolean includeShotClock) {
        if (state == null || state.matchComplete || state.frameComplete) return SILENT;
        ArrayList<Segment> out = new ArrayList<>();
        // Shoot-out gets the names and its own clock line and returns before any frame number or
        // breaker is announced.
        if (state.mode == MatchEngine.Mode.SHOOT_OUT) {
            side(out, state, 0); words(out, "versus"); side(out, state, 1); words(out, ".");
            words(out, "Fifteen seconds shot clock in operation. Let the shoot-out begin.");
            return new Announcement(out, false);
        }
        if (state.frameNumber == 1 && state.frameAttempt <= 1) {
            // 只有首局首次开球时才播整场开场信息。
            String modeName = state.mode == MatchEngine.Mode.SHOOT_OUT ? "Shoot-Out"
                    : (state.mode == MatchEngine.Mode.SNOOKER_900 ? "Snooker 900" : "Snooker");
            words(out, modeName + ".");
            // Reds are mentioned only when the count differs from 15, e.g. 10 gives "10 reds." and
            // 1 gives "1 red."
            if (state.redsAtStart != 15) words(out, state.redsAtStart + (state.redsAtStart == 1 ? " red." : " reds."));
            side(out, state, 0); words(out, "versus"); side(out, state, 1); words(out, ".");
            // TOTAL format announces a fixed number of frames to play; other formats read as "Best
            // of N."
            words(out, state.format == MatchEngine.Format.TOTAL ? "Total " + state.bestOf + " frames." : "Best of " + state.bestOf + ".");
            if (includeShotClock
                    && state.mode == MatchEngine.Mode.SNOOKER_900) words(out, "Twenty seconds shot clock in operation.");
        }
        // Deciding frame when both sides hold bestOf / 2 frames: best of 7 at 3-3 announces "Frame
        // 7, deciding frame."
        boolean decider = state.format == MatchEngine.Format.BEST_OF && state.bestOf > 1
                && state.framesWon[0] == state.bestOf / 2 && state.framesWon[1] == state.bestOf / 2;
        words(out, "Frame " + state.frameNumber + (decider ? ", deciding frame." : "."));
        // Only the breaker's current roster member is named, not the whole doubles side.
        name(out, player(state, state.breaker)); words(out, "to break.");
        return new Announcement(out, false);
    }

    private static void visit(List<Segment> out, MatchEngine.State state, int pts) {
        visit(out, state, pts, ".");
    }

    /**
     * Calls the break for state.currentPlayer: nothing for zero or negative points, else the name
     * with the name-to-number pause and then the points plus suffix, e.g. "Ann" then "45."; a
     * blank name leaves just the number.
     */
    private static void visit(List<Segment> out, MatchEngine.State state, int pts, String suffix) {
        if (pts <= 0) return;
        String value = player(state, state.currentPlayer);
        // 姓名后留短停顿，再接本杆分数。
        if (value != null && !value.trim().isEmpty()) {
            out.add(new Segment(spokenName(value), languageOf(value), value, NAME_NUMBER_PAUSE_MILLIS));
        }
        words(out, pts + suffix);
    }

    private static boolean oneOf(String action, String... values) {
        for (String value : values) if (value.equals(action)) return true;
        return false;
    }

    /**
     * Largest point gain of either side between the two states, never below zero; after a foul
     * this is the penalty awarded.
     */
    private static int penalty(MatchEngine.State before, MatchEngine.State after) {
        int pen = 0;
        for (int i = 0; i < 2; i++) pen = Math.max(pen, after.scores[i] - before.scores[i]);
        return pen;
    }

    /**
     * Index of the side with the largest strictly positive gain, or -1 when neither gained; on
     * equal gains the first side is kept because the comparison is strict.
     */
    private static int foulRecipient(MatchEngine.State before, MatchEngine.State after) {
        int recipient = -1;
        int best = 0;
        for (int i = 0; i < 2; i++) {
            int gained = after.scores[i] - before.scores[i];
            if (gained > best) {
                best = gained;
                recipient = i;
            }
        }
        return recipient;
    }

    /**
     * Reads e.g. "Frame," "Ann" "." as "Frame, Ann."; a negative team, meaning no winner, says
     * nothing, not even the label.
     */
    private static void result(List<Segment> out, String label, MatchEngine.State state, int team) {
        if (team < 0) return;
        words(out, label); side(out, state, team); words(out, ".");
    }

    /**
     * Chooses the call for one action by diffing oldState and newState; null inputs give SILENT.
     * Pause, resume, re-rack and frame start speak only when the state really changed that way, so
     * repeated or rejected actions stay silent.
     */
    public static Announcement policy(MatchEngine.State oldState, MatchEngine.State newState,
                                      String action, Object... args) {
        if (oldState == null || newState == null || action == null) return SILENT;
        if ("PAUSE".equals(action)) return !oldState.paused && newState.paused ? plain("Match paused.") : SILENT;
        if ("RESUME".equals(action)) return oldState.paused && !newState.paused ? plain("Match resumed.") : SILENT;
        if ("RERACK".equals(action) || "RERACK_V2".equals(action)) {
            return newState.frameNumber == oldState.frameNumber && newState.frameAttempt > oldState.frameAttempt
                    ? plain("Re-rack.") : SILENT;
        }
        if (oneOf(action, "PLAY", "FRAME_START")) {
            return !oldState.frameStarted && newState.frameStarted ? start(newState) : SILENT;
        }
        // Only actions in this list can produce point, foul or result calls; any other action is
        // silent from here on.
        if (!oneOf(action, "POT", "POT_REDS", "ADD_RED", "FREE_BALL", "FREE_BALL_POT", "QUICK_FREE_BALL",
                "END_VISIT", "SELECT_PLAYER", "SELECT_PLAYER_V2", "FOUL", "FOUL_V2", "QUICK_FOUL", "QUICK_FOUL_V2",
                "TIMED_QUICK_FOUL", "TIMED_QUICK_FOUL_V2", "FOUL_NO_STROKE", "FOUL_REPLACE", "DOUBLES_FOUL",
                "SHOT_TIMEOUT", "TIME_FOUL_POINTS", "CUSHION_FOUL", "PENALTY", "AWARD_FRAME", "CONFIRM_BLUE_RESULT",
                "MISS_FORFEIT", "END_MATCH", "FRAME_TIME_EXPIRED", "BLUE_ATTEMPT", "BLUE_ATTEMPT_V2")) return SILENT;

        List<Segment> out = new ArrayList<>();
        boolean pointsVisit = oneOf(action, "POT", "POT_REDS", "ADD_RED", "FREE_BALL", "FREE_BALL_POT",
                "QUICK_FREE_BALL");
        boolean foulLike = oneOf(action, "FOUL", "FOUL_V2", "QUICK_FOUL", "QUICK_FOUL_V2", "TIMED_QUICK_FOUL",
                "TIMED_QUICK_FOUL_V2", "FOUL_NO_STROKE", "FOUL_REPLACE", "DOUBLES_FOUL", "SHOT_TIMEOUT",
                "TIME_FOUL_POINTS", "CUSHION_FOUL");
        boolean frameDone = !oldState.frameComplete && newState.frameComplete;
        boolean matchDone = !oldState.matchComplete && newState.matchComplete;
        boolean terminal = frameDone || matchDone;
        // Points the shooter gained this action, taken for the old current player and floored at
        // zero; visitTotal adds them to the break so far, e.g. a break of 20 plus a pot worth 7
        // gives 27.
        int visitPts = pointsVisit ? Math.max(0, newState.scores[oldState.currentPlayer] - oldState.scores[oldState.currentPlayer]) : 0;
        // 免费球得分时先播 "Free ball."，再报本杆累计分。
        boolean announceFreeBallBeforeVisit = visitPts > 0
                && oneOf(action, "FREE_BALL", "FREE_BALL_POT", "QUICK_FREE_BALL");
        int visitTotal = oldState.currentBreak + visitPts;
        // The pause separates "Free ball." from the break number that follows.
        if (announceFreeBallBeforeVisit) out.add(new Segment("Free ball.", "en", null, NAME_NUMBER_PAUSE_MILLIS));
        boolean visitSpoken = false;

        if (foulLike) {
            // A FOUL_REPLACE whose second argument is Boolean TRUE is called as a foul and a miss.
            boolean freeFoulAndMiss = args != null && "FOUL_REPLACE".equals(action)
                    && args.length > 1 && Boolean.TRUE.equals(args[1]);
            int pen = penalty(oldState, newState);
            out.add(new Segment((freeFoulAndMiss ? "Foul and a miss" : "Foul") + ".", "en", null,
                    FOUL_CALL_PAUSE_MILLIS));
            // The penalty is credited to the side whose score rose, named from oldState; the
            // longer pause after the number applies only when a break call follows.
            int recipient = foulRecipient(oldState, newState);
            if (pen > 0 && recipient >= 0) {
                String penaltyPlayer = player(oldState, recipient);
                out.add(new Segment(spokenName(penaltyPlayer),
                        languageOf(penaltyPlayer), penaltyPlayer, 0));
                out.add(new Segment(pen + ".", "en", null,
                        oldState.currentBreak > 0 ? FOUL_BREAK_PAUSE_MILLIS : 0));
            }
            // The offender's break, if any, is called after the foul; visitSpoken stops the
            // terminal branch from calling it a second time.
            visit(out, oldState, oldState.currentBreak);
            visitSpoken = oldState.currentBreak > 0;
        } else {
            // Ending a visit, or switching player while a break was running, calls that break.
            if ("END_VISIT".equals(action) || (("SELECT_PLAYER".equals(action) || "SELECT_PLAYER_V2".equals(action))
                    && oldState.currentBreak > 0 && newState.currentBreak == 0)) {
                visit(out, oldState, oldState.currentBreak);
            } else if (pointsVisit) {
                // Prefers the engine's new break value and falls back to the computed total;
                // terminal pots are left to the frame or match call below.
                int say = newState.currentBreak > 0 ? newState.currentBreak : visitTotal;
                if (!terminal && visitPts > 0 && say > 0) {
                    words(out, say + ".");
                }
            } else if ("PENALTY".equals(action)) {
                int pen = penalty(oldState, newState); if (pen > 0) words(out, "Penalty, " + pen + ".");
            }
        }

        if (terminal) {
            // 比赛提前结束：先补报未报的本杆分，再播取消或认输结果。
            if (newState.matchEndedEarly) {
                // The break is added only if it was not already called and the frame was not
                // already over before this action.
                if (!visitSpoken && !oldState.frameComplete) {
                    visit(out, oldState, visitTotal);
                }
                // A NO_RESULT end reason is read as a cancellation; any other early end as a
                // concession naming the recorded match winner.
                if ("NO_RESULT".equals(newState.matchEndReason)) words(out, "Match cancelled by the referee.");
                else result(out, "Match conceded.", newState, newState.matchWinner);
                return out.isEmpty() ? SILENT
                        : new Announcement(out, pointsVisit && !terminal && !announceFreeBallBeforeVisit);
            }
            // 本杆赢下该局：姓名、本杆分数后接 " and the frame."。
            boolean oneVisitFramePoint = frameDone && matchDone && !newState.matchDraw && newState.frameWinner >= 0
                    && newState.frameWinner == newState.matchWinner;
            // An awarded frame while balls still remain, with no decision or frame-time expiry
            // pending, is treated as a concession rather than a clearance.
            boolean clearanceAfterConcession = frameDone && "AWARD_FRAME".equals(action)
                    && !oldState.frameDecisionPending && !oldState.frameTimeExpired && ballsRemain(oldState);
            // Singles break that wins the frame, not after a foul and not already called: Ann on a
            // break of 68 potting a 7 reads "Ann 75 and the frame.", or "Ann 75. Frame and match."
            // when it also wins the match.
            boolean oneVisitFrame = frameDone && !foulLike && !visitSpoken && visitTotal > 0
                    && oldState.currentPlayer == newState.frameWinner && !newState.doubles
                    && !clearanceAfterConcession;
            if (oneVisitFrame) {
                visit(out, oldState, visitTotal,
                        oneVisitFramePoint ? "." : " and the frame.");
                if (oneVisitFramePoint) words(out, "Frame and match.");
            } else {
                // Otherwise any unspoken break comes first, then the frame result.
                if (!visitSpoken && !oldState.frameComplete) visit(out, oldState, visitTotal);
                if (frameDone) {
                    // A concession names the frame winner, also announcing the match when this
                    // frame decided it.
                    if (clearanceAfterConcession) {
                        words(out, "Frame conceded.");
                        result(out, oneVisitFramePoint ? "Frame and match," : "Frame,", newState, newState.frameWinner);
                    } else if (oneVisitFramePoint) {
                        // 该局同时决定了比赛。
                        side(out, newState, newState.frameWinner);
                        // Text starting with a period attaches to the last name, giving "Ann.
                        // Frame and match."
                        words(out, ". Frame and match.");
                    } else result(out, "Frame,", newState, newState.frameWinner);
                }
            }
            // The match result is added unless "Frame and match" already covered it: "Match
            // drawn." or "Match, Ann."
            if (matchDone && !oneVisitFramePoint) {
                if (newState.matchDraw) words(out, "Match drawn.");
                else result(out, "Match,", newState, newState.matchWinner);
            }
        }
        // 只有非终局、非免费球的进球播报标记为跑分。
        return out.isEmpty() ? SILENT : new Announcement(out,
                pointsVisit && !terminal && !announceFreeBallBeforeVisit);
    }

    /**
     * True while the frame is open and no decision ball was potted, in the red, colour-after-red
     * and respot phases; in the colours phase only while nextColor lies between 2 and 7; every
     * other phase counts as no balls left.
     */
    private static boolean ballsRemain(MatchEngine.State state) {
        if (state.frameComplete || state.frameDecisionBallPotted) return false;
        switch (state.phase) {
            case REDS:
            case COLOR_AFTER_RED:
            case RESPOT_PENDING:
            case RESPOTTED_BLACK:
                return true;
            case COLORS:
                return state.nextColor >= 2 && state.nextColor <= 7;
            default:
                return false;
        }
    }

    /**
     * For fixed phrases that carry a pause, trailing periods, exclamation or question marks and
     * spaces are removed, e.g. "Foul." becomes "Foul"; name segments and unpaused phrases pass
     * through unchanged.
     */
    static String playbackText(Segment segment, String speakable) {
        // 带停顿的固定用语去掉句末标点，由静音代替。
        return segment.name == null && segment.pauseAfterMillis != 0
                ? speakable.replaceFirst("[.!?]+\\s*$", "") : speakable;
    }
}
