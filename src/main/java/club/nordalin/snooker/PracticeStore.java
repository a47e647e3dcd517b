package club.nordalin.snooker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PracticeStore implements AutoCloseable {
    private final Database helper;
    private String account = "";
    private long lastTime;

    public PracticeStore(Context context) {
        helper = new Database(context.getApplicationContext());
    }

    public synchronized void setAccount(String value) {
        String next = value == null ? "" : value;
        if (next.length() > 128 || next.indexOf('\u0000') >= 0)
            throw new IllegalArgumentException("Invalid account");
        if (!next.isEmpty()) {
            // Records made without an account move into the new account's scope.
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                db.execSQL("UPDATE records SET scope=? WHERE scope=''", new Object[] { next });
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        account = next;
        try (Cursor cursor = helper.getReadableDatabase()
                .rawQuery("SELECT COALESCE(MAX(created_at),0) FROM records WHERE scope=?", new String[] { account })) {
            lastTime = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    public synchronized String account() { return account; }

    public synchronized Session start(String playerId, String playerName, JSONObject exercise) {
        if (playerId == null || playerId.trim().isEmpty() || playerId.length() > 160
                || playerName == null || playerName.trim().isEmpty() || playerName.length() > 80)
            throw new IllegalArgumentException("Choose a player");
        validateExercise(exercise);
        JSONObject event = record("session", "");
        put(event, "sessionId", event.optString("id"));
        put(event, "playerId", playerId);
        put(event, "playerName", playerName);
        put(event, "exercise", copy(exercise));
        insert(account, event);
        return session(event.optString("id"));
    }

    public synchronized Attempt record(String sessionId, boolean success, int orientation) {
        Session session = requireOpen(sessionId);
        if (session.breakStats != null) throw new IllegalArgumentException("Use ball scoring for this exercise");
        if (orientation < 0 || orientation > 3) throw new IllegalArgumentException("Invalid table orientation");
        JSONObject event = record("attempt", sessionId);
        put(event, "success", success);
        put(event, "orientation", orientation);
        insert(account, event);
        return new Attempt(event);
    }

    synchronized Session recordAndRead(String sessionId, boolean success, int orientation) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            record(sessionId, success, orientation);
            Session session = session(sessionId);
            db.setTransactionSuccessful();
            return session;
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void recordBall(String sessionId, int value, int orientation) {
        Session session = requireOpen(sessionId);
        if (session.breakStats == null) throw new IllegalArgumentException("This is not a break exercise");
        String action = value > 0 ? "POT" : value == 0 ? "MISS" : "RESET";
        PracticeScoring.State state = PracticeScoring.fold(session.exercise, session.attempts);
        if (value > 0) state.pot(value);
        else if (value == 0) state.miss();
        else state.nextVisit();
        JSONObject event = record("attempt", sessionId);
        put(event, "success", value > 0);
        put(event, "orientation", orientation);
        put(event, "action", action);
        put(event, "ballValue", Math.max(0, value));
        insert(account, event);
    }

    synchronized Session recordVisitTotal(String sessionId, int total, int orientation, String lastAttemptId) {
        if (orientation < 0 || orientation > 3) throw new IllegalArgumentException("Invalid table orientation");
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            Session session = requireOpen(sessionId);
            if (session.breakStats == null) throw new IllegalArgumentException("Choose a break exercise");
            if (!session.lastAttemptId().equals(lastAttemptId)) {
                // A repeat of the visit total that was just saved is accepted without a new record.
                int index = session.attempts.size() - 1;
                if (index >= 0 && ("VISIT".equals(session.attempts.get(index).action) || "RESET".equals(session.attempts.get(index).action))
                        && session.breakStats.lastVisitTotal == total && session.attempts.get(index).orientation == orientation) {
                    String expected = index == 0 ? "" : session.attempts.get(index - 1).id;
                    if (expected.equals(lastAttemptId)) {
                        db.setTransactionSuccessful();
                        return session;
                    }
                }
                throw new IllegalStateException("The visit has changed. Check the current score.");
            }
            boolean awarded = session.breakStats.completed;
            session.breakStats.recordTotal(total);
            JSONObject event = record("attempt", sessionId);
            put(event, "success", false);
            put(event, "orientation", orientation);
            put(event, "action", awarded ? "RESET" : "MISS");
            put(event, "ballValue", 0);
            if (!awarded) put(event, "visitTotal", total);
            insert(account, event);
            session = session(sessionId);
            db.setTransactionSuccessful();
            return session;
        } finally {
            db.endTransaction();
        }
    }

    public synchronized boolean undo(String sessionId) {
        Session session = requireOpen(sessionId);
        if (session.attempts.isEmpty()) return false;
        JSONObject event = record("undo", sessionId);
        put(event, "attemptId", session.attempts.get(session.attempts.size() - 1).id);
        insert(account, event);
        return true;
    }

    public synchronized void finish(String sessionId) {
        Session session = session(sessionId);
        if (session == null) throw new IllegalArgumentException("Practice session unavailable");
        if (!session.finished()) insert(account, record("finish", sessionId));
    }

    private Session requireOpen(String sessionId) {
        Session session = session(sessionId);
        if (session == null || session.finished()) throw new IllegalStateException("Start a practice session first");
        return session;
    }

    public synchronized Session session(String sessionId) {
        JSONObject start = null;
        ArrayList<JSONObject> events = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query("records", new String[] { "body" },
                "scope=? AND session_id=?", new String[] { account, sessionId }, null, null, "created_at,id")) {
            while (cursor.moveToNext()) {
                JSONObject event = parse(cursor.getString(0));
                if ("session".equals(event.optString("kind"))) start = event;
                else events.add(event);
            }
        }
        if (start == null) return null;
        Set<String> undone = new HashSet<>();
        long finishedAt = 0L;
        for (JSONObject event : events) {
            if ("undo".equals(event.optString("kind"))) undone.add(event.optString("attemptId"));
            if ("finish".equals(event.optString("kind"))) finishedAt = Math.max(finishedAt, event.optLong("createdAt"));
        }
        ArrayList<Attempt> attempts = new ArrayList<>();
        for (JSONObject event : events) if ("attempt".equals(event.optString("kind")) && !undone.contains(event.optString("id")))
            attempts.add(new Attempt(event));
        return new Session(start, attempts, finishedAt);
    }

    public synchronized List<Session> sessions(String playerId, int offset, int limit) {
        if (offset < 0 || limit < 1 || limit > 100) throw new IllegalArgumentException("Invalid practice page");
        ArrayList<String> ids = new ArrayList<>();
        String where = "scope=? AND kind='session'";
        String[] arguments = new String[] { account };
        if (playerId != null) {
            where += " AND player_id=?";
            arguments = new String[] { account, playerId };
        }
        try (Cursor cursor = helper.getReadableDatabase().query("records", new String[] { "id" }, where,
                arguments, null, null, "created_at DESC,id DESC", offset + "," + limit)) {
            while (cursor.moveToNext()) ids.add(cursor.getString(0));
        }
        ArrayList<Session> sessions = new ArrayList<>();
        for (String id : ids) sessions.add(session(id));
        return sessions;
    }

    public synchronized Session openSession(String playerId, String exerciseId) {
        String id = null;
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT r.id FROM records r "
                + "WHERE r.scope=? AND r.kind='session' AND r.player_id=? AND r.exercise_id=? "
                + "AND NOT EXISTS (SELECT 1 FROM records f WHERE f.scope=r.scope AND f.session_id=r.id AND f.kind='finish') "
                + "ORDER BY r.created_at DESC,r.id DESC LIMIT 1", new String[] { account, playerId, exerciseId })) {
            if (cursor.moveToFirst()) id = cursor.getString(0);
        }
        return id == null ? null : session(id);
    }

    public synchronized Summary summary(String playerId, String exerciseId) { return summary(playerId, exerciseId, -1); }

    synchronized List<Session> sessionsForProgress(String playerId, String exerciseId, int version) {
        ArrayList<Session> sessions = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT r.id FROM records r "
                + "WHERE r.scope=? AND r.kind='session' AND r.player_id=? AND r.exercise_id=? AND r.exercise_version=? "
                + "AND EXISTS (SELECT 1 FROM records f WHERE f.scope=r.scope AND f.session_id=r.id AND f.kind='finish') "
                + "AND EXISTS (SELECT 1 FROM records a WHERE a.scope=r.scope AND a.session_id=r.id AND a.kind='attempt') "
                + "ORDER BY r.created_at DESC,r.id DESC", new String[] { account, playerId, exerciseId,
                Integer.toString(version) })) {
            while (sessions.size() < 12 && cursor.moveToNext()) {
                Session session = session(cursor.getString(0));
                if (session != null && (session.breakStats == null ? session.stats.attempts > 0 : session.breakStats.visits > 0))
                    sessions.add(session);
            }
        }
        return sessions;
    }

    public synchronized Summary summary(String playerId, String exerciseId, int version) {
        ArrayList<String> ids = new ArrayList<>();
        String where = "scope=? AND kind='session' AND player_id=?";
        String[] arguments = new String[] { account, playerId };
        if (exerciseId != null) {
            where += " AND exercise_id=?";
            arguments = new String[] { account, playerId, exerciseId };
        }
        if (exerciseId != null && version > 0) {
            where += " AND exercise_version=?";
            arguments = new String[] { account, playerId, exerciseId, Integer.toString(version) };
        }
        try (Cursor cursor = helper.getReadableDatabase().query("records", new String[] { "id" },
                where, arguments, null, null, "created_at DESC,id DESC")) {
            while (cursor.moveToNext()) ids.add(cursor.getString(0));
        }
        Summary total = new Summary(Collections.emptyList());
        for (String id : ids) {
            Session session = session(id);
            Summary value = session.stats;
            total.sessionCount++;
            total.attempts += value.attempts;
            total.successes += value.successes;
            total.failures += value.failures;
            total.bestStreak = Math.max(total.bestStreak, value.bestStreak);
            if (total.sessionCount == 1) {
                total.currentStreak = value.currentStreak;
                total.latestRate = value.rate();
            } else if (Double.isNaN(total.previousRate) && session.finished() && value.attempts > 0) {
                total.previousRate = value.rate();
            }
            for (int side = 0; side < 4; side++) {
                total.sideAttempts[side] += value.sideAttempts[side];
                total.sideSuccesses[side] += value.sideSuccesses[side];
            }
        }
        if (!Double.isNaN(total.latestRate) && !Double.isNaN(total.previousRate))
            total.change = total.latestRate - total.previousRate;
        return total;
    }

    public synchronized JSONObject saveExercise(JSONObject exercise) {
        JSONObject saved = copy(exercise);
        validateExercise(saved);
        String id = saved.optString("id");
        int version = 0;
        for (JSONObject old : exercises()) if (id.equals(old.optString("id")))
            version = Math.max(version, old.optInt("version", 1));
        put(saved, "version", version + 1);
        put(saved, "proOnly", true);
        put(saved, "custom", true);
        JSONObject event = record("exercise", "");
        put(event, "exercise", saved);
        insert(account, event);
        return copy(saved);
    }

    public synchronized List<JSONObject> exercises() {
        LinkedHashMap<String, JSONObject> latest = new LinkedHashMap<>();
        try (Cursor cursor = helper.getReadableDatabase().query("records", new String[] { "body" },
                "scope=? AND kind='exercise'", new String[] { account }, null, null, "created_at DESC,id DESC")) {
            while (cursor.moveToNext()) {
                JSONObject value = parse(cursor.getString(0)).optJSONObject("exercise");
                if (value != null && !latest.containsKey(value.optString("id"))) latest.put(value.optString("id"), copy(value));
            }
        }
        return new ArrayList<>(latest.values());
    }

    private JSONObject record(String kind, String sessionId) {
        JSONObject event = new JSONObject();
        put(event, "id", UUID.randomUUID().toString());
        put(event, "kind", kind);
        put(event, "sessionId", sessionId);
        put(event, "createdAt", Math.max(System.currentTimeMillis(), lastTime + 1L));
        lastTime = event.optLong("createdAt");
        return event;
    }

    private void insert(String scope, JSONObject event) {
        validateRecord(event);
        lastTime = Math.max(lastTime, event.optLong("createdAt"));
        SQLiteDatabase db = helper.getWritableDatabase();
        try (Cursor cursor = db.query("records", new String[] { "body" }, "scope=? AND id=?",
                new String[] { scope, event.optString("id") }, null, null, null)) {
            if (cursor.moveToFirst()) {
                if (!equivalent(parse(cursor.getString(0)), event)) throw new IllegalStateException("Practice record conflict; saved data kept");
                return;
            }
        }
        ContentValues values = new ContentValues();
        values.put("scope", scope);
        values.put("id", event.optString("id"));
        values.put("kind", event.optString("kind"));
        values.put("session_id", event.optString("sessionId"));
        values.put("player_id", event.optString("playerId", ""));
        values.put("exercise_id", event.optJSONObject("exercise") == null ? "" : event.optJSONObject("exercise").optString("id"));
        values.put("exercise_version", event.optJSONObject("exercise") == null ? 0 : event.optJSONObject("exercise").optInt("version", 1));
        values.put("created_at", event.optLong("createdAt"));
        values.put("body", event.toString());
        db.insertOrThrow("records", null, values);
    }

    synchronized JSONArray pending(String scope, String node, int maxOperations) {
        JSONArray output = new JSONArray();
        int bytes = 0;
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT r.body FROM records r "
                + "LEFT JOIN acknowledgements a ON a.scope=r.scope AND a.id=r.id AND a.node=? "
                + "WHERE r.scope=? AND a.id IS NULL ORDER BY r.created_at,r.id LIMIT ?",
                new String[] { node, scope, Integer.toString(Math.min(100, maxOperations)) })) {
            while (cursor.moveToNext()) {
                String body = cursor.getString(0);
                int size = body.getBytes(StandardCharsets.UTF_8).length;
                if (bytes + size > 24000 && output.length() > 0) break;
                bytes += size;
                output.put(parse(body));
            }
        }
        return output;
    }

    synchronized void acknowledge(String scope, String node, JSONArray operations) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (int index = 0; index < operations.length(); index++)
                ack(db, scope, node, operations.optJSONObject(index).optString("id"));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void ack(SQLiteDatabase db, String scope, String node, String id) {
        ContentValues values = new ContentValues();
        values.put("scope", scope);
        values.put("node", node);
        values.put("id", id);
        db.insertWithOnConflict("acknowledgements", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    synchronized long cursor(String scope, String node) {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT value FROM cursors WHERE scope=? AND node=?",
                new String[] { scope, node })) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    synchronized void restore(String scope, String node, JSONArray operations, long newCursor) {
        if (scope.isEmpty() || newCursor < cursor(scope, node)) throw new IllegalArgumentException("Invalid practice restore");
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (int index = 0; index < operations.length(); index++) {
                JSONObject event = operations.optJSONObject(index);
                insert(scope, event);
                ack(db, scope, node, event.optString("id"));
            }
            ContentValues values = new ContentValues();
            values.put("scope", scope);
            values.put("node", node);
            values.put("value", newCursor);
            db.insertWithOnConflict("cursors", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized int waiting(String node) {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM records r "
                + "LEFT JOIN acknowledgements a ON a.scope=r.scope AND a.id=r.id AND a.node=? "
                + "WHERE r.scope=? AND a.id IS NULL", new String[] { node, account })) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public static void validateExercise(JSONObject exercise) {
        if (exercise == null || exercise.optString("id").isEmpty() || exercise.optString("id").length() > 128
                || exercise.optString("title").trim().isEmpty() || exercise.optString("title").length() > 80
                || exercise.toString().getBytes(StandardCharsets.UTF_8).length > 16000)
            throw new IllegalArgumentException("Invalid practice exercise");
        JSONArray balls = exercise.optJSONArray("balls");
        JSONArray lines = exercise.optJSONArray("lines");
        if (balls == null || balls.length() > 32 || (lines != null && lines.length() > 64))
            throw new IllegalArgumentException("Use up to 32 balls and 64 lines");
        for (int index = 0; index < balls.length(); index++) {
            JSONObject ball = balls.optJSONObject(index);
            if (ball == null || ball.optInt("value", -1) < 0 || ball.optInt("value", -1) > 7
                    || !coordinate(ball, "x") || !coordinate(ball, "y"))
                throw new IllegalArgumentException("Invalid ball position");
        }
        if (lines != null) for (int index = 0; index < lines.length(); index++) {
            JSONObject line = lines.optJSONObject(index);
            if (line == null || !coordinate(line, "x1") || !coordinate(line, "y1")
                    || !coordinate(line, "x2") || !coordinate(line, "y2"))
                throw new IllegalArgumentException("Invalid practice line");
        }
    }

    private static boolean coordinate(JSONObject object, String name) {
        double value = object.optDouble(name, Double.NaN);
        return Double.isFinite(value) && value >= 0 && value <= 1;
    }

    static void validateRecord(JSONObject event) {
        if (event == null) throw new IllegalArgumentException("Missing practice record");
        try { UUID.fromString(event.optString("id")); }
        catch (Exception e) { throw new IllegalArgumentException("Invalid practice identifier"); }
        long time = event.optLong("createdAt", -1L);
        if (time < 0 || time > 9007199254740991L) throw new IllegalArgumentException("Invalid practice time");
        String kind = event.optString("kind");
        if (!Arrays.asList("session", "attempt", "undo", "finish", "exercise").contains(kind))
            throw new IllegalArgumentException("Invalid practice event");
        if (!"exercise".equals(kind)) try { UUID.fromString(event.optString("sessionId")); }
        catch (Exception e) { throw new IllegalArgumentException("Invalid session identifier"); }
        if ("session".equals(kind)) {
            if (!event.optString("id").equals(event.optString("sessionId"))
                    || event.optString("playerId").isEmpty() || event.optString("playerId").length() > 160
                    || event.optString("playerName").isEmpty() || event.optString("playerName").length() > 80)
                throw new IllegalArgumentException("Invalid practice player");
            validateExercise(event.optJSONObject("exercise"));
        }
        if ("exercise".equals(kind)) validateExercise(event.optJSONObject("exercise"));
        if ("attempt".equals(kind) && (!(event.opt("success") instanceof Boolean)
                || event.optInt("orientation", -1) < 0 || event.optInt("orientation", -1) > 3))
            throw new IllegalArgumentException("Invalid practice attempt");
        if ("attempt".equals(kind) && event.has("ballValue") && !event.has("action"))
            throw new IllegalArgumentException("Missing practice scoring action");
        if ("attempt".equals(kind) && event.has("action")) {
            String action = event.optString("action");
            int value = event.optInt("ballValue", -1);
            if (!Arrays.asList("POT", "MISS", "RESET").contains(action)
                    || ("POT".equals(action) ? value < 1 || value > 7 || !event.optBoolean("success")
                    : value != 0 || event.optBoolean("success")))
                throw new IllegalArgumentException("Invalid practice scoring event");
        }
        if (event.has("visitTotal")) {
            Object value = event.opt("visitTotal");
            double total = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
            if (!"attempt".equals(kind) || !"MISS".equals(event.optString("action"))
                    || !Double.isFinite(total) || total != Math.floor(total)
                    || total < 0 || total > 147)
                throw new IllegalArgumentException("Invalid visit score");
        }
        if ("undo".equals(kind)) try { UUID.fromString(event.optString("attemptId")); }
        catch (Exception e) { throw new IllegalArgumentException("Invalid practice undo"); }
        if (event.toString().getBytes(StandardCharsets.UTF_8).length > 20000)
            throw new IllegalArgumentException("Practice record too large");
    }

    static boolean equivalent(JSONObject first, JSONObject second) {
        if (first.length() != second.length()) return false;
        Iterator<String> names = first.keys();
        while (names.hasNext()) {
            String name = names.next();
            Object a = first.opt(name);
            Object b = second.opt(name);
            if (a instanceof JSONObject && b instanceof JSONObject) {
                if (!equivalent((JSONObject) a, (JSONObject) b)) return false;
                continue;
            }
            if (a instanceof JSONArray && b instanceof JSONArray) {
                if (!equivalentArray((JSONArray) a, (JSONArray) b)) return false;
                continue;
            }
            if (a instanceof Number && b instanceof Number) {
                if (Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) != 0) return false;
                continue;
            }
            if (!Objects.equals(a, b)) return false;
        }
        return true;
    }

    static boolean equivalentArray(JSONArray first, JSONArray second) {
        if (first.length() != second.length()) return false;
        for (int index = 0; index < first.length(); index++) {
            Object a = first.opt(index);
            Object b = second.opt(index);
            if (a instanceof JSONObject && b instanceof JSONObject) {
                if (!equivalent((JSONObject) a, (JSONObject) b)) return false;
            } else if (a instanceof Number && b instanceof Number) {
                if (Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) != 0) return false;
            } else if (!Objects.equals(a, b)) return false;
        }
        return true;
    }

    static JSONObject parse(String value) { try { return new JSONObject(value); } catch (JSONException e) { throw new IllegalStateException("Saved practice data could not be read", e); } }
    static JSONObject copy(JSONObject value) { return value == null ? new JSONObject() : parse(value.toString()); }
    static void put(JSONObject target, String name, Object value) { try { target.put(name, value); } catch (JSONException e) { throw new IllegalArgumentException(e); } }

    @Override public synchronized void close() { helper.close(); }

    private static final class Database extends SQLiteOpenHelper {
        Database(Context context) {
            super(context, "practice254.db", null, 1);
            setWriteAheadLoggingEnabled(true);
        }

        @Override public void onConfigure(SQLiteDatabase db) { db.execSQL("PRAGMA synchronous=FULL"); }
        @Override public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE records (scope TEXT NOT NULL,id TEXT NOT NULL,kind TEXT NOT NULL,"
                    + "session_id TEXT NOT NULL,player_id TEXT NOT NULL,exercise_id TEXT NOT NULL,"
                    + "exercise_version INTEGER NOT NULL,created_at INTEGER NOT NULL,body TEXT NOT NULL,"
                    + "PRIMARY KEY(scope,id))");
            db.execSQL("CREATE INDEX practice_sessions ON records(scope,kind,created_at DESC)");
            db.execSQL("CREATE INDEX practice_events ON records(scope,session_id,created_at,id)");
            db.execSQL("CREATE INDEX practice_order ON records(scope,created_at DESC,id)");
            db.execSQL("CREATE TABLE acknowledgements(scope TEXT NOT NULL,node TEXT NOT NULL,"
                    + "id TEXT NOT NULL,PRIMARY KEY(scope,node,id))");
            db.execSQL("CREATE TABLE cursors(scope TEXT NOT NULL,node TEXT NOT NULL,"
                    + "value INTEGER NOT NULL,PRIMARY KEY(scope,node))");
        }

        @Override public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            throw new IllegalStateException("Unsupported practice storage version");
        }

        @Override public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            db.execSQL("CREATE INDEX IF NOT EXISTS practice_progress ON records(scope,kind,player_id,"
                    + "exercise_id,exercise_version,created_at DESC,id DESC)");
        }
    }

    public static final class Session {
        public final String id;
        public final String playerId;
        public final String playerName;
        public final JSONObject exercise;
        public final String exerciseId;
        public final String title;
        public final long startedAt;
        public final long finishedAt;
        public final List<Attempt> attempts;
        public final Summary stats;
        public final PracticeScoring.State breakStats;
        public final int orientation;

        Session(JSONObject start, List<Attempt> values, long finished) {
            id = start.optString("id");
            playerId = start.optString("playerId");
            playerName = start.optString("playerName");
            exercise = copy(start.optJSONObject("exercise"));
            exerciseId = exercise.optString("id");
            title = exercise.optString("title");
            startedAt = start.optLong("createdAt");
            finishedAt = finished;
            attempts = Collections.unmodifiableList(values);
            stats = new Summary(values);
            breakStats = PracticeScoring.isBreak(exercise) ? PracticeScoring.fold(exercise, values) : null;
            orientation = values.isEmpty() ? 0 : values.get(values.size() - 1).orientation;
        }

        public boolean finished() { return finishedAt > 0; }

        String lastAttemptId() { return attempts.isEmpty() ? "" : attempts.get(attempts.size() - 1).id; }
    }

    public static final class Attempt {
        public final String id;
        public final boolean success;
        public final int orientation;
        public final String action;
        public final int ballValue;
        public final long occurredAt;

        Attempt(JSONObject event) {
            id = event.optString("id");
            success = event.optBoolean("success");
            orientation = event.optInt("orientation");
            occurredAt = event.optLong("createdAt");
            action = event.has("visitTotal") ? "VISIT" : event.optString("action", "ATTEMPT");
            ballValue = event.optInt(event.has("visitTotal") ? "visitTotal" : "ballValue", 0);
        }
    }

    public static final class Summary {
        public int sessionCount;
        public int attempts;
        public int successes;
        public int failures;
        public int currentStreak;
        public int bestStreak;
        public final int[] sideAttempts = new int[4];
        public final int[] sideSuccesses = new int[4];
        public double latestRate = Double.NaN;
        public double previousRate = Double.NaN;
        public double change = Double.NaN;

        Summary(List<Attempt> values) {
            for (Attempt attempt : values) {
                if ("RESET".equals(attempt.action) || "VISIT".equals(attempt.action)) continue;
                attempts++;
                sideAttempts[attempt.orientation]++;
                if (attempt.success) {
                    successes++;
                    sideSuccesses[attempt.orientation]++;
                    currentStreak++;
                    bestStreak = Math.max(bestStreak, currentStreak);
                } else currentStreak = 0;
            }
            failures = attempts - successes;
        }

        public double rate() { return attempts == 0 ? Double.NaN : successes * 100.0 / attempts; }
        public double sideRate(int side) {
            return sideAttempts[side] == 0 ? Double.NaN : sideSuccesses[side] * 100.0 / sideAttempts[side];
        }
    }
}
