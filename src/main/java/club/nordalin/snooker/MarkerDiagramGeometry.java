/*
 * Computes the coordinates and motion for the snooker marker diagrams on a table whose ball-centre
 * limits sit one radius R inside the TOP, BOTTOM, LEFT and RIGHT edges. Fixed points are float
 * pairs {x, y}, and the helper methods derive contact and bank points from them. Animations turn a
 * progress value into a position: mix for straight lines, curve for bends, missPosition for a path
 * in pieces, and splitState for a small event-driven physics run that starts from scratch on every
 * call. The animated and animate methods decide whether a plate moves at all.
 */
package club.nordalin.snooker;

final class MarkerDiagramGeometry {
    static final float TOP = 4f, BOTTOM = 24f, LEFT = 4f, RIGHT = 44f;
    static final float R = 1.35f, D = 3.2740214f;
    static final float BAULK = 12.2562275f;
    static final float[] YELLOW = {BAULK, 17.274021f}, BLUE = {24f, 14f}, CORNER = {RIGHT, TOP};
    static final float[] LONG_START = {6.7f, 22.65f};
    static final float[] SNOOKER_CUE = {8f, 18f}, SNOOKER_RED = {34f, 18f};
    static final float[] SNOOKER_BARRIER = {21f, 18f};
    static final float[] BROWN = {16f, 14f}, BROWN_POCKET = {LEFT, TOP};
    static final float[] SPLIT_START = {12.1f, 22.65f}, SPLIT_RED = {32f, 16.7f};
    static final float[][] SPLIT_PACK = {{32f, 16.7f}, {34.6f, 15.1f}, {34.6f, 18.3f}};
    static final float[][] SPLIT_SCATTER = {{36f, 14f}, {39f, 8.8f}, {38.6f, 20.3f}};
    static final float[] PLANT_FRONT = {33f, TOP + 5.5f}, PLANT_POCKET = {RIGHT, TOP};
    static final float[] PLANT_START = {20f, 16f};
    static final float[] SPLIT_POCKET = {24f, 4f}, MISS_START = {12f, 24f}, MISS_JAW = {34f, 12f};

    private MarkerDiagramGeometry() {
    }

    /**
     * Returns the point R + 1.35 behind object, on the line from pocket through object. That is
     * two ball diameters' worth of radii while R is 1.35, the centre a striking ball must reach to
     * send object straight at pocket.
     */
    static float[] contact(float[] object, float[] pocket) {
        float dx = pocket[0] - object[0], dy = pocket[1] - object[1], length = (float) Math.hypot(dx, dy);
        return new float[]{object[0] - dx * (R + 1.35f) / length, object[1] - dy * (R + 1.35f) / length};
    }

    /**
     * Straight-line interpolation: progress 0 gives a, 1 gives b, and values outside are clamped
     * by unit.
     */
    static float[] mix(float[] a, float[] b, float progress) {
        float time = unit(progress);
        return new float[]{a[0] + (b[0] - a[0]) * time, a[1] + (b[1] - a[1]) * time};
    }

    /**
     * Quadratic Bézier from a to b, pulled toward control; at progress .5 the point is a/4 +
     * control/2 + b/4.
     */
    static float[] curve(float[] a, float[] control, float[] b, float progress) {
        float t = unit(progress), u = 1f - t;
        return new float[]{a[0] * (u * u) + 2f * u * t * control[0] + b[0] * (t * t), a[1] * (u * u) + 2f * u * t * control[1] + b[1] * (t * t)};
    }

    /**
     * Clamps to [0, 1]; for example -0.3 becomes 0 and 1.7 becomes 1.
     */
    static float unit(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    static float[] longContact() {
        return contact(BLUE, CORNER);
    }

    static float[] longCueAfter() {
        return longContact();
    }

    /**
     * Gives the x where a straight path from (sx, sy) to (tx, ty) meets the line y = rail under
     * mirror reflection. It splits the x distance in the ratio of each end's distance to the rail,
     * (sy - rail) : (ty - rail).
     */
    static float reboundX(float sx, float sy, float tx, float ty, float rail) {
        return sx + (tx - sx) * (sy - rail) / ((sy + ty) - 2f * rail);
    }

    static float[] snookerContact() {
        // 10.7 is twice the rail y of 5.35 used in snookerBank, so cueY mirrors the cue across
        // that rail: 10.7 - 18 = -7.3.
        float cueY = 10.7f - SNOOKER_CUE[1];
        // Aiming from the mirror image gives dx = 26 and dy = 25.3. The contact then lies 2R back
        // from the red along that line, so the cue reaches it after one bank off the rail.
        float dx = SNOOKER_RED[0] - SNOOKER_CUE[0], dy = SNOOKER_RED[1] - cueY, length = (float) Math.hypot(dx, dy);
        return new float[]{SNOOKER_RED[0] - dx * (R + R) / length, SNOOKER_RED[1] - dy * (R + R) / length};
    }

    static float[] snookerBank() {
        float rail = 5.35f;
        float[] contact = snookerContact();
        // The bank point is where the real cue path meets the rail on its way to the contact point
        // found from the mirrored aim.
        return new float[]{reboundX(SNOOKER_CUE[0], SNOOKER_CUE[1], contact[0], contact[1], rail), rail};
    }

    static float[] splitContact() {
        return contact(BLUE, SPLIT_POCKET);
    }

    static float[] splitEnd() {
        return new float[]{SPLIT_RED[0] - 2.7f, SPLIT_RED[1]};
    }

    static float[] splitRed(int index, float progress) {
        // Red balls sit at indices 2 to 4 of SplitState, so index 0 means the first SPLIT_PACK
        // ball.
        return splitState(progress).point(index + 2);
    }

    static float[] plantRear() {
        return contact(PLANT_FRONT, PLANT_POCKET);
    }

    static float[] plantContact() {
        // Contact point for the cue ball on the rear ball, aimed so the rear ball is driven into
        // PLANT_FRONT.
        return contact(plantRear(), PLANT_FRONT);
    }

    static SplitState splitState(float progress) {
        // Progress 0..1 maps to simulated time 0..0.95.
        return splitAt(.95d * unit(progress));
    }

    /**
     * Event-driven simulation of the split: advances to the next cushion or ball contact
     * until the requested time is used up.
     */
    static SplitState splitAt(double requested) {
        // Every call rebuilds the start state, so the cost grows with the requested time.
        SplitState state = new SplitState();
        double remaining = Math.max(0d, requested);
        int guard = 0;
        // Each pass finds the earliest next event among all visible balls, moves every ball to
        // that moment, then resolves the event. guard caps the run at 160 passes.
        while (remaining > 1e-9d && guard++ < 160) {
            // Starts beyond the remaining time, so an event only counts if it falls within the
            // time left.
            double next = 1d + remaining;
            int ball1 = -1, ball2 = -1, axis = -1;
            for (int i = 0; i < 5; i++) {
                if (!state.visible[i]) continue;
                for (int k = 0; k < 2; k++) {
                    double velocity = state.velocity[i][k];
                    if (Math.abs(velocity) < 1e-9d) continue;
                    // Rails are ball-centre limits: 42.65 = RIGHT - R, 22.65 = BOTTOM - R, and
                    // 5.35 = LEFT or TOP + R.
                    float rail = k == 0 ? (velocity > 0d ? 42.65f : 5.35f) : (velocity > 0d ? 22.65f : 5.35f);
                    double time = (rail - state.position[i][k]) / velocity;
                    if (time >= -1e-7d && time < next) {
                        next = Math.max(0d, time);
                        ball1 = i;
                        ball2 = -1;
                        axis = k;
                    }
                }
                for (int j = i + 1; j < 5; j++) {
                    if (!state.visible[j]) continue;
                    double dx = state.position[i][0] - state.position[j][0];
                    double dy = state.position[i][1] - state.position[j][1];
                    double dvx = state.velocity[i][0] - state.velocity[j][0];
                    double dvy = state.velocity[i][1] - state.velocity[j][1];
                    double a = dvx * dvx + dvy * dvy;
                    if (a < 1e-9d) continue;
                    double b = 2d * (dx * dvx + dy * dvy);
                    // A non-negative b means the pair is not closing in, so the pair has no
                    // contact ahead.
                    if (b >= -1e-8d) continue;
                    double c = dx * dx + dy * dy - (R + R) * (R + R);
                    double det = b * b - 4d * a * c;
                    if (det < 0d) continue;
                    // The smaller root of |d + dv·t|² = (2R)² is the moment the surfaces first
                    // touch.
                    double time = (-b - Math.sqrt(det)) / (2d * a);
                    if (time >= -1e-6d && time < next) {
                        next = Math.max(0d, time);
                        ball1 = i;
                        ball2 = j;
                        axis = -1;
                    }
                }
            }
            double interval = Math.min(remaining, next);
            for (int i = 0; i < 5; i++) if (state.visible[i]) {
                state.position[i][0] += state.velocity[i][0] * interval;
                state.position[i][1] += state.velocity[i][1] * interval;
            }
            remaining -= interval;
            // Stops when no event lies within the time left, after the balls have been moved the
            // full remaining time.
            if (next > interval + 1e-9d || ball1 < 0) break;
            if (ball2 >= 0) {
                double dx = state.position[ball2][0] - state.position[ball1][0];
                double dy = state.position[ball2][1] - state.position[ball1][1];
                double norm = Math.hypot(dx, dy), nx = dx / norm, ny = dy / norm;
                // Equal masses: the two balls swap the parts of their velocities along the line of
                // centres, and the parts at right angles stay the same.
                double impulse = (state.velocity[ball1][0] - state.velocity[ball2][0]) * nx + (state.velocity[ball1][1] - state.velocity[ball2][1]) * ny;
                state.velocity[ball1][0] -= impulse * nx;
                state.velocity[ball1][1] -= impulse * ny;
                state.velocity[ball2][0] += impulse * nx;
                state.velocity[ball2][1] += impulse * ny;
                state.ballContacts++;
            } else {
                double other = state.position[ball1][1 - axis];
                // A ball reaching the cushion close to a pocket is potted instead of rebounding.
                boolean pocket = axis == 1
                        ? Math.abs(other - 4d) < 1.8d || Math.abs(other - 24d) < 1.8d || Math.abs(other - 44d) < 1.8d
                        : Math.abs(other - 4d) < 1.8d || Math.abs(other - 24d) < 1.8d;
                if (pocket) {
                    state.visible[ball1] = false;
                    state.velocity[ball1][0] = state.velocity[ball1][1] = 0d;
                } else {
                    // Reflects the component normal to the cushion and keeps 88% of its speed.
                    state.velocity[ball1][axis] = -.88d * state.velocity[ball1][axis];
                    state.cushionContacts++;
                }
            }
        }
        // Throws once all 160 passes have run, instead of returning a partial state.
        if (guard >= 160) throw new IllegalStateException("Bounded diagram collision solver exhausted");
        return state;
    }

    static float[] missPosition(float progress) {
        float t = unit(progress);
        // The first 52% of progress runs linearly to the jaw.
        if (t <= .52f) return mix(MISS_START, MISS_JAW, t / .52f);
        // Beyond .80 the ball stops, so c peaks at .28/.52 ≈ .538, giving an end near (27.54,
        // 23.85).
        float c = (Math.min(t, .80f) - .52f) / .52f;
        return new float[]{34f - c * 12f, c * 22f + 12f};
    }

    static float[] flukeBank() {
        return new float[]{42.65f, 7.942918f};
    }

    static boolean animated(String plate) {
        return "LONG".equals(plate) || "SPLIT".equals(plate) || "PLANT".equals(plate) || "SNOOKER_ESCAPE".equals(plate);
    }

    /**
     * True only when all five conditions hold.
     */
    static boolean animate(boolean minimumSettings, boolean motionAllowed, boolean accessibilityAllowed, boolean rendered, boolean animatedPlate) {
        return minimumSettings && motionAllowed && accessibilityAllowed && rendered && animatedPlate;
    }

    /**
     * Mutable state for one split run: index 0 is the cue ball, 1 the blue, and 2 to 4 the pack
     * reds.
     */
    static final class SplitState {
        final double[][] position = new double[5][2];
        final double[][] velocity = new double[5][2];
        final boolean[] visible = {true, true, true, true, true};
        int ballContacts, cushionContacts;

        SplitState() {
            float[][] start = {SPLIT_START, BLUE, SPLIT_PACK[0], SPLIT_PACK[1], SPLIT_PACK[2]};
            for (int i = 0; i < 5; i++) {
                position[i][0] = start[i][0];
                position[i][1] = start[i][1];
            }
            // Only the cue ball starts moving, at (40, -20) units per unit of time.
            velocity[0][0] = 40d;
            velocity[0][1] = -20d;
        }

        float[] point(int ball) {
            return new float[]{(float) position[ball][0], (float) position[ball][1]};
        }

        /**
         * Kinetic energy of the visible balls, each with unit mass; potted balls add nothing.
         */
        double energy() {
            double total = 0d;
            for (int i = 0; i < 5; i++) if (visible[i]) total += .5d * (velocity[i][0] * velocity[i][0] + velocity[i][1] * velocity[i][1]);
            return total;
        }
    }
}
