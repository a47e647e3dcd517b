/*
 * Holds a fixed library of help guides, each filed under one of the TOPICS and made of steps that
 * tie an instruction to a screen key and a position given as a fraction of width and height. It
 * also provides a keyword search over those guides. A static initializer folds every step's title,
 * aliases, body, guide name and topic into a Words record kept in INDEX, a table parallel to
 * GUIDES. search folds the query the same way, scores each step by the field each query word is
 * found in, and drops any step that lacks a word. It returns Hit records of indices sorted by
 * rank, which callers resolve against GUIDES. TOPICS and GUIDES are declared above INDEX, so
 * static initialization fills them before the index loop reads them.
 */
package club.nordalin.snooker;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Curated, coordinate-based help-and-training instructions for the app. */
final class HelpLibrary {
    /**
     * One instruction in a guide. The screen key names where it applies, x and y place it as
     * fractions of the screen, and aliases is a space-separated string of extra search terms in
     * English and Russian. Several steps can share a key and even coordinates: both "share" steps
     * in the share-image guide sit at 32, 88.
     */
    static final class Step {
        final String screen;
        final float x;
        final float y;
        final String title;
        final String body;
        /**
         * Extra search terms that never appear in the visible text. In search a word found here
         * scores 7, so only a title match (9) outranks it.
         */
        final String aliases;

        /**
         * Takes x and y as whole percentages so the table stays compact. Nothing checks the range,
         * so a value above 100 gives a fraction above 1.
         */
        Step(String screen, int x, int y, String title, String body,
             String aliases) {
            this.screen = screen;
            // Dividing by the float 100f keeps the fraction. Integer division would turn 77 into 0
            // and collapse every step to the screen edge. For example, s("welcome", 77, 64, ...)
            // stores x = 0.77 and y = 0.64.
            this.x = x / 100f;
            this.y = y / 100f;
            this.title = title;
            this.body = body;
            this.aliases = aliases;
        }
    }

    /**
     * A named sequence of steps. Its topic is an index into TOPICS, and the Words constructor
     * reads TOPICS[guide.topic]. An out-of-range topic therefore throws while the class is being
     * initialized, which makes the whole class unusable.
     */
    static final class Guide {
        final int topic;
        final String name;
        /**
         * The varargs array is stored as given. INDEX builds one Words entry per element, so
         * steps[i] and INDEX[g][i] describe the same step.
         */
        final Step[] steps;

        Guide(int topic, String name, Step... steps) {
            this.topic = topic;
            this.name = name;
            this.steps = steps;
        }
    }

    /**
     * One search result, given as positions rather than references: guide is the index into
     * GUIDES, and step is the index into that guide's steps array. Its Words entry is
     * INDEX[guide][step].
     */
    static final class Hit {
        final int guide;
        final int step;
        /**
         * Sum of field scores for the query. It is at least 1 for any returned hit, and at most 20
         * + 9 × the number of query words when the phrase and every word are found in the title.
         */
        final int rank;

        Hit(int guide, int step, int rank) {
            this.guide = guide;
            this.step = step;
            this.rank = rank;
        }
    }

    /**
     * Short factory so each row of the GUIDES table fits the constructor's argument list without
     * repeating "new Step".
     */
    private static Step s(String screen, int x, int y, String title,
                          String body, String aliases) {
        return new Step(screen, x, y, title, body, aliases);
    }

    /**
     * Topic names indexed by Guide.topic; for example, topic 6 is "Referee Remote". They are
     * folded into each step's Words, where a word found only here scores the lowest weight, 1.
     */
    static final String[] TOPICS = {
        "Getting started",
        "Set up a match",
        "Score a match",
        "Timed matches",
        "Players",
        "Matches & statistics",
        "Referee Remote",
        "Marker Remote",
        "Broadcast & sharing",
        "Practice",
    };

    /**
     * The order of this array defines the indices stored in Hit.guide. Because the result sort
     * keeps equal ranks in insertion order, it also breaks ties between equally ranked hits:
     * earlier guides first, then earlier steps within a guide.
     */
    static final Guide[] GUIDES = {
        new Guide(0, "Play on this device",
            s("welcome", 77, 64, "Start offline",
                "Choose CONTINUE OFFLINE to score on this device. Your local Matches and Players are available when you return.",
                "guest first start without internet гость офлайн"),
            s("welcome", 77, 50, "Link an account",
                "Choose SIGN IN / CREATE ACCOUNT for account sync and online broadcast links. Keep local history on the device until sync finishes.",
                "login register email sign up password регистрация почта"),
            s("account", 86, 7, "Find options and help",
                "Open the profile from the home screen. OPTIONS contains device preferences. The question mark opens this guide.",
                "settings sound vibration настройки справка")),
        new Guide(0, "Accounts & devices",
            s("account", 73, 22, "Check your account",
                "Open PROFILE to see your linked account, subscription and devices. Check that the tournament tablet and phone use the intended account.",
                "plans subscription devices server connected sync сервер"),
            s("players", 85, 23, "When a limit is reached",
                "Your plan sets the number of players and matches you can add. Retained entries above that allowance can appear dimmed. Remove unneeded entries or increase your allowance.",
                "guest free plus pro individual trial upgrade quota grey gray locked limit лимит"),
            s("account", 60, 7, "Keep local history",
                "Before resetting the app, check your account sync and outstanding Marker entries. Reset removes local data, including anything still waiting to upload.",
                "reset backup restore offline history сброс очередь")),
        new Guide(1, "Choose the players",
            s("setup", 18, 27, "Enter the first surname",
                "Tap the left field and choose Player One. The directory suggests matching names. You can also add a new player within your allowance.",
                "player one add name фамилия"),
            s("setup", 74, 42, "Pick a recent opponent",
                "Use RECENT below the right field to choose Player Two. Check both names before creating the match.",
                "recent opponent select second player соперник"),
            s("setup", 50, 90, "Create the match",
                "Choose the format, reds and breaker, then tap CREATE MATCH. The new match opens in READY.",
                "start new match готов начать")),
        new Guide(1, "Frames, reds & handicap",
            s("setup", 50, 21, "Set the format",
                "BEST OF ends when one side wins a majority. TOTAL schedules a fixed number of frames. Use the minus and plus controls to set the number.",
                "best of distance total length frames матч фреймы"),
            s("setup", 50, 40, "Choose the starting reds",
                "In SNOOKER, choose 15, 10, 6 or 1 red. Timed modes have their own fixed rules.",
                "six red 6 reds short colours красные"),
            s("setup", 18, 89, "Set each handicap",
                "Adjust HANDICAP under the relevant player before creating the match. Check the initial totals in READY.",
                "points head start гандикап"),
            s("setup", 50, 62, "Select the breaker",
                "Use the left or right choice under BREAK OFF, or use the coin. Check the selected side before creating the match.",
                "break-off toss coin жеребьевка")),
        new Guide(1, "Play doubles",
            s("setup", 25, 42, "Add the partners",
                "Use PARTNER below the names to add the second player for each side. Check all four names and select the starting side.",
                "doubles pair teams partner пары партнер"),
            s("doubles", 20, 17, "Follow the active player",
                "Player One and Player Two share the left score. Player Three and Player Four share the right score. The highlight identifies the current striker.",
                "rotation striker team whose turn парная")),
        new Guide(2, "Score a visit",
            s("ready", 50, 48, "Start at the break-off",
                "Tap PLAY when the player is ready to break. The match clock starts and the scoring controls become available.",
                "play begin start ready старт"),
            s("score", 6, 90, "Record the ball",
                "Tap the ball that went in. A red followed by a black adds eight to the current break. The coloured buttons show which balls are available.",
                "pot ball potted score break забил шар"),
            s("score", 79, 22, "Change the striker",
                "After an ordinary miss or safety, tap the incoming player's name. Check the highlighted side before recording the next pot.",
                "switch visit safety miss next player переход")),
        new Guide(2, "Fouls & free balls",
            s("score", 74, 89, "Open FOUL",
                "Use FOUL when the referee awards a penalty. Check the player shown in the foul dialog before applying it.",
                "penalty foul нарушение фол"),
            s("foul", 74, 76, "Set reds removed first",
                "If reds came off the table on that foul, set REDS REMOVED before choosing the penalty. Use zero if no red was removed.",
                "minus plus reds remaining снятый красный"),
            s("foul", 32, 56, "Award the penalty",
                "Tap the called value, from four to seven. The tap applies it immediately. Check the opponent's points and the next striker.",
                "4 5 6 7 penalty foul four штраф"),
            s("score", 65, 89, "Record a free ball",
                "In ordinary snooker, use FREE BALL when one is awarded. Follow the ball-on choice before entering the pot.",
                "nomination freeball nominated свободный шар")),
        new Guide(2, "Correct an entry",
            s("score", 94, 90, "Undo a wrong tap",
                "Use the curved arrow to undo the most recent scoring action. Check the score, reds and player before continuing.",
                "mistake undo revert incorrect ошибка отмена"),
            s("controls", 66, 42, "Edit the score",
                "For a correction that cannot be made with a single undo, open CONTROLS then EDIT SCORE. Check the resulting totals before resuming.",
                "correct adjustment manual edit score запись"),
            s("controls", 67, 57, "Re-rack the frame",
                "Choose RE-RACK for an agreed restart. If a Marker is keeping a separate shot journal, record that same re-rack there before entering new strokes.",
                "rerack re-rack re rack restart замена переигровка рирек")),
        new Guide(2, "Pause, finish & resume",
            s("score", 83, 6, "Pause the clock",
                "Use PAUSE for a break in play. Resume the same match when the players return.",
                "pause resume interrupted пауза"),
            s("score", 84, 90, "End a frame",
                "Choose END FRAME and confirm the winner. At FRAME INTERVAL choose NEXT FRAME when play resumes.",
                "end frame winner concede interval next следующий"),
            s("controls", 50, 90, "End the match",
                "In CONTROLS use END MATCH and confirm the result. Use the cancellation option only when the match should be recorded as cancelled.",
                "finish abandon cancel conceded завершить отменить"),
            s("archive", 41, 42, "Return to a saved match",
                "In MATCHES, find the row by player or date. Tap its score card to return to the match.",
                "resume archive paused reopen архив")),
        new Guide(2, "Play a respotted black",
            s("score", 84, 90, "Confirm the tied frame",
                "When the last black leaves the frame level, follow the RESPOTTED BLACK prompt. Choose the player who takes the first shot.",
                "respotted re-spotted black tie tiebreak black ball черный ничья"),
            s("score", 54, 90, "Score the deciding black",
                "Record the black or the called foul. Confirm the frame result and check the new match score before starting the next frame.",
                "re spot tied final black decider")),
        new Guide(3, "Shoot-Out",
            s("setup", 50, 6, "Choose SHOOT-OUT",
                "Select SHOOT-OUT in setup. The match has one ten-minute frame with 15 reds.",
                "shootout shoot out шутаут"),
            s("shoot-out", 21, 77, "Read both clocks",
                "The centre shows match time. The active player's shot clock starts at 15 seconds, then uses 10 seconds in the second half.",
                "time clock countdown expiry 15 10 таймер"),
            s("foul", 32, 56, "Handle a shot-clock foul",
                "When time expires, choose the penalty called by the referee. Four points is available, including after a shot-clock expiry.",
                "time foul shotclock 4 timeout expired"),
            s("shoot-out", 50, 37, "Resolve a tie",
                "Follow the blue-ball shoot-out when the timed frame ends level. Enter each player's attempt in the order shown.",
                "blue ball decider tie ничья синий")),
        new Guide(3, "Snooker 900",
            s("setup", 82, 6, "Choose SNOOKER 900",
                "Select SNOOKER 900 before creating the match. Its 15-minute frame uses 15 reds and a 20-second shot clock.",
                "900 shoot nine hundred таймер 900"),
            s("snooker900", 50, 36, "Read the frame time",
                "The main countdown is time left in this frame. The active side shows the shot clock. Use the scoring controls as the balls are played.",
                "frame time 20 seconds shot clock время"),
            s("snooker900", 21, 77, "Watch the next stroke",
                "Check whose clock is active after changing player. Handle an expired-clock prompt before entering the next scoring action.",
                "switch expiry clock foul таймер фол")),
        new Guide(4, "Build the player directory",
            s("players", 85, 23, "Create a player",
                "Open PLAYERS from the home screen and choose the plus. Enter a unique name and save. You return to the directory to add the next player.",
                "add create new roster новый игрок создать"),
            s("players", 44, 8, "Find an existing player",
                "Search the directory by name. Use the available sorting and filter controls to locate a player before creating another entry.",
                "search sort id filter find список поиск"),
            s("profile", 91, 22, "Edit a player",
                "Open the player's profile to manage their name or flag. A dimmed entry above your allowance has restricted actions.",
                "rename flag nationality edit country флаг изменить")),
        new Guide(4, "Compare two players",
            s("profile", 97, 22, "Choose the comparison",
                "Open the player you want to compare, then choose the comparison action and select the second player from the directory.",
                "versus vs head to head opponents сравнить"),
            s("profile", 94, 8, "Read each profile",
                "Use the statistics pages and period selector to inspect individual results. Head-to-head results depend on matches between the two players.",
                "profiles player statistics history period filter период статистика"),
            s("profile", 50, 59, "Save the comparison",
                "Press and hold the statistics page on the profile or comparison you want to share. The resulting image can be opened or shared from your device.",
                "share player comparison export картинка")),
        new Guide(5, "Find and manage a match",
            s("archive", 65, 8, "Search the archive",
                "Open MATCHES. Search by a name, date or match ID. The status tabs narrow the list, including matches that are ready, paused or finished.",
                "find search archive date id group история архив"),
            s("archive", 56, 24, "Filter by status",
                "Choose the status above the list. Use ALL if a match moved from IN PLAY to INTERVAL or FINISHED.",
                "open active in play interval paused ready finished canceled status"),
            s("archive", 91, 42, "Open match statistics",
                "Tap the chart on a row for its statistics. Tap the score card itself to open the match. Check the row before using delete.",
                "manage play resume chart delete trash удалить")),
        new Guide(5, "Read statistics and the log",
            s("stats-points", 50, 96, "Compare the match pages",
                "Use the page arrows or swipe between sections. POINTS shows the source of points. BALLS has ball totals and frame balls.",
                "points balls swipe pages stats разбивка"),
            s("stats-balls", 50, 42, "Inspect a ball total",
                "Use the disclosure arrow beside a ball total to inspect its breakdown when present. A dash means no value is available.",
                "ball breakdown attempts total frame balls ноль прочерк"),
            s("log", 52, 47, "Review the match log",
                "Open CONTROLS then MATCH LOG. The rows show the scoring events in order. Check the sequence before deciding whether a correction is needed.",
                "history journal events журнал хронология")),
        new Guide(5, "Choose a statistic source",
            s("source-options", 18, 68, "Choose AUTO",
                "In match statistics, tap the current source to open STATISTICS SOURCE, then choose AUTO. Available linked Marker observations supply the shot measures and the referee supplies official scoring.",
                "mixed partial merged automatic default маркер авто источник статистики"),
            s("source-options", 50, 68, "Choose REFEREE",
                "Select REFEREE to inspect statistics derived from the official scoring record alone. Return to AUTO for the combined view.",
                "source official referee only судья"),
            s("source-options", 82, 68, "Choose MARKER",
                "Select MARKER for the linked observation record. A dash can mean that this measure has no recorded attempts. Check the match and frame link if whole frames are missing.",
                "marker only no data blank offline missing прочерки")),
        new Guide(6, "Connect the referee phone",
            s("score", 20, 6, "Show the invitation",
                "On the scoring device tap the Referee Remote icon for this match. An eligible account can open an invitation for a second phone.",
                "qr code pair invite pairing referee remote internet подключение"),
            s("referee-link", 18, 63, "Pair the referee phone",
                "Use Scan Invitation on the second phone and scan the QR shown on the scoring device. For direct pairing enable Bluetooth on both devices. For online pairing sign in on the indicated server.",
                "scan invitation camera online wifi qr qr-code pair"),
            s("referee", 50, 52, "Score from the phone",
                "Record a ball or switch the striker. Verify the corresponding change on the scoring device. Use the remote menu for supported match controls.",
                "input pot switch foul remote пульт рефери")),
        new Guide(6, "Use a Snookeron button remote",
            s("referee-link", 56, 32, "Open the device controls",
                "Tap the Bluetooth section in Referee Remote to open Android Bluetooth settings. Pair the Snookeron there, then return to the scoring view.",
                "bluetooth snookeron hardware classic bt radio кнопка блютуз"),
            s("score", 50, 54, "Check the response",
                "With the scoring view in front, use one button and watch the current player or score. Keep the remote connected to the device that is scoring.",
                "handset response switch connected hardware remote"),
            s("score", 94, 90, "Recover from an extra input",
                "If a button registered an unintended scoring action, check the journal, then use UNDO on the scoring device for the most recent action.",
                "duplicate button undo test")),
        new Guide(7, "Link the Marker",
            s("marker-link", 18, 63, "Open Marker Remote",
                "On the head device tap the Marker icon for this match. Use Scan Invitation on the Marker phone to scan the QR. Check the match names after joining.",
                "marker qr invite link session remote маркер сопряжение"),
            s("marker", 49, 13, "Verify the assignment",
                "Check the players, frame and player at the table on the pad. The Marker records observations alongside the head device's official scoring.",
                "match assignment verified frame link frame номер фрейма"),
            s("marker", 85, 92, "Keep the journal in order",
                "If the connection drops, keep the local journal. Reopen the same linked match and check pending entries when the connection returns.",
                "pending waiting offline upload disconnected cache recovery очередь")),
        new Guide(7, "Record each shot",
            s("marker", 25, 12, "Select the striker",
                "Check who is playing before entering the stroke. Set relevant conditions, such as LONG or REST, before recording its outcome.",
                "long rest switch player striker conditions дальний рест"),
            s("marker", 49, 42, "Enter the outcome",
                "Record the potted ball, missed pot or safety as played. Mark a plant, fluke or kick only when you observed it. Each entry belongs to one stroke.",
                "miss safety success plant fluke kick split attempt промах отыгрыш"),
            s("marker", 83, 92, "Follow the official frame",
                "Use the Marker frame controls when the referee ends or re-racks a frame. If the link needs verification, check the official frame and attempt before recording more observations.",
                "end frame rerack re-rack verified link break off re rack"),
            s("stats-balls", 50, 96, "Review the combined result",
                "Open match statistics on the head device and choose AUTO. Available Marker shot measures appear beside the official record. EXTRA contains the additional observations.",
                "extra success break-off total stats auto luck psycho")),
        new Guide(8, "Send a broadcast link",
            s("account", 72, 7, "Open the account API page",
                "In PROFILE select API. Choose the scoreboard link for an overlay or the statistics link for viewers. Style and output choices follow your plan.",
                "profile api links overlay broadcast stream эфир ссылка"),
            s("broadcast", 90, 77, "Use the link as a source",
                "Copy the required link into the browser source in your broadcast software. Start scoring the selected match and check both names and scores in preview.",
                "vmix obs browser source overlay scoreboard табло"),
            s("archive", 85, 42, "Find a saved match",
                "To review another match, locate it in MATCHES. Use the broadcast icon on its row to open its statistics link when available.",
                "statistics link past matches трансляция")),
        new Guide(8, "Keep a share image",
            s("profile", 50, 54, "Open SHARE",
                "Press and hold a player statistics page to open its share preview. On a match card, use the available sharing action.",
                "screenshot share image export social поделиться"),
            s("share", 32, 88, "Find the saved picture",
                "Look in Pictures / Snooker Network on the device. If the system requests storage access, allow it to save, then check the save status.",
                "gallery photos file save download picture media галерея файл сохранить"),
            s("share", 32, 88, "Recover an earlier image",
                "If SHARE offers recovery of older cached images, use that option while the app still has those files.",
                "cache recover old share restore кеш")),
        new Guide(9, "Practise the blue",
            s("blue", 50, 53, "Set up BLUE",
                "PRACTICE is currently an INDIVIDUAL preview. Choose a player and BLUE, then place the two balls as shown. Swipe the table to mirror the shot.",
                "pilot individual blue long drill exercise синий упражнение"),
            s("blue", 50, 23, "Record a hit or miss",
                "Use the success and miss controls after each shot. If voice input is enabled, say YES or NO in English and listen for the confirmation.",
                "yes no voice offline microphone recognition success fail микрофон голос"),
            s("blue", 50, 78, "Compare sides",
                "Practice keeps results for the chosen layout and player. Use the same position when comparing sessions.",
                "practice attempts session progress mirror")),
        new Guide(9, "Build a practice break",
            s("lineup", 50, 55, "Play LINE-UP",
                "Set the reds on the centre line as shown. Alternate reds and colours. Tap each pot, enter the visit total, or say your score followed by Next. End the visit after a miss or disturbed red.",
                "line up lineup classic break упражнение линия"),
            s("tee", 50, 55, "Play T EXERCISE",
                "Set five reds on each side of the pink and five towards the black. Record each potted ball and finish the visit after a miss or disturbed red.",
                "tee exercise t drill pink упражнение"),
            s("create-layout", 74, 81, "Create a personal layout",
                "In Practice, tap the plus beside EXERCISES. In YOUR EXERCISES, tap CREATE. Place the balls, draw the lines you need and save the layout.",
                "custom editor draw line add exercise layout конструктор")),
    };

    /**
     * Folded search text, one row per guide and one Words entry per step, filled once at class
     * initialization so that each query only folds itself.
     */
    private static final Words[][] INDEX = new Words[GUIDES.length][];

    static {
        // Visits guides in array order, so row g of INDEX always corresponds to GUIDES[g].
        for (int g = 0; g < GUIDES.length; ++g) {
            Guide guide = GUIDES[g];
            // Sizing the row to the guide's step count keeps INDEX[g][i] aligned with
            // GUIDES[g].steps[i], which search relies on when it records (g, i) in a Hit.
            INDEX[g] = new Words[guide.steps.length];
            for (int i = 0; i < guide.steps.length; ++i)
                INDEX[g][i] = new Words(guide, guide.steps[i]);
        }
    }

    /**
     * The five searchable fields of one step after folding. The guide name and topic are copied
     * into every step of the guide, so a query can match a step through its guide or topic even
     * when the step's own text lacks the word.
     */
    private static final class Words {
        final String title;
        final String guide;
        final String aliases;
        final String topic;
        final String body;

        /**
         * Each field is folded with the same function as the query, so both sides compare in the
         * same lower-case, mark-free, single-space form.
         */
        Words(Guide guide, Step step) {
            title = fold(step.title);
            this.guide = fold(guide.name);
            aliases = fold(step.aliases);
            topic = fold(TOPICS[guide.topic]);
            body = fold(step.body);
        }
    }

    /**
     * Reduces text to a comparable form. It lower-cases with the root locale, decomposes with
     * NFKD, deletes combining marks, then turns every run of characters that are neither letters
     * nor digits into one space and trims the ends. For example, "Re-rack the frame" becomes "re
     * rack the frame" and "Matches & statistics" becomes "matches statistics". On the Cyrillic
     * side, NFKD splits "й" into "и" plus a mark, so the mark is removed and "й" and "и" compare
     * equal.
     */
    private static String fold(String text) {
        // Lower-casing with Locale.ROOT keeps the result independent of the device language, so
        // the same query folds identically on every device.
        String folded = Normalizer.normalize(text.toLowerCase(Locale.ROOT),
                Normalizer.Form.NFKD).replaceAll("\\p{M}+", "");
        // Collapsing separators to single spaces and trimming guarantees that the folded text has
        // no leading, trailing or doubled spaces. That is why search can split on one space
        // without getting empty words.
        return folded.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /**
     * Ranks every step against a free-text query. The query is folded and split into words, and
     * every word must occur as a substring of some field of the step. Each word scores once, from
     * the first field that contains it, in the order title 9, aliases 7, guide name 5, body 3,
     * topic 1. A title containing the whole folded query earns 20 more. For example, "Re-rack"
     * folds to "re rack". The step "Re-rack the frame" scores 20 + 9 + 9 = 38. The Marker step
     * "Follow the official frame" finds both words only in its aliases and scores 7 + 7 = 14.
     */
    static List<Hit> search(String query) {
        String needle = fold(query);
        List<Hit> hits = new ArrayList<Hit>();
        // An empty or punctuation-only query folds to "" and returns an empty list instead of
        // matching every step, because "" is a substring of every string.
        if (needle.isEmpty()) return hits;
        // Splitting is safe here because fold left exactly one space between words. Repeated words
        // are not removed, so "red red" counts a red match twice.
        String[] words = needle.split(" ");
        for (int g = 0; g < GUIDES.length; ++g) {
            for (int i = 0; i < INDEX[g].length; ++i) {
                Words words0 = INDEX[g][i];
                // The phrase bonus applies only to the title. A multi-word query found intact in
                // the body or aliases gains nothing beyond its per-word scores.
                int rank = words0.title.contains(needle) ? 20 : 0;
                for (String word : words) {
                    int found = 0;
                    // contains is a substring test, not a whole-word test. So "rack" matches
                    // "rerack" in aliases and a short word like "re" matches inside longer words.
                    // The else-if chain stops at the highest-weighted field, so a word counts once
                    // per step.
                    if (words0.title.contains(word)) found = 9;
                    else if (words0.aliases.contains(word)) found = 7;
                    else if (words0.guide.contains(word)) found = 5;
                    else if (words0.body.contains(word)) found = 3;
                    else if (words0.topic.contains(word)) found = 1;
                    // A single missing word rejects the step outright, discarding even a phrase
                    // bonus already added. Multi-word queries therefore narrow the results instead
                    // of widening them.
                    if (found == 0) {
                        rank = 0;
                        break;
                    }
                    rank += found;
                }
                // At this point rank is zero only if some word was missing, because every found
                // word adds at least 1. The zero test is therefore the rejection test.
                if (rank != 0) hits.add(new Hit(g, i, rank));
            }
        }
        // Sorts by rank in descending order. Collections.sort is a stable sort, so hits with equal
        // rank stay in GUIDES and step order. The comparator uses Integer.compare, not
        // subtraction.
        Collections.sort(hits,
                (a, b) -> Integer.compare(b.rank, a.rank));
        return hits;
    }

    /**
     * Private constructor: the class is only a holder for static data and the search function, so
     * it is never instantiated.
     */
    private HelpLibrary() {}
}
