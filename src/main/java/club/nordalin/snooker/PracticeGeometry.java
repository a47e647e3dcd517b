/*
 * Holds table geometry in millimetres and a simple shot model. The cue ball hits the object ball
 * at its ghost point, the object ball rolls straight to a pocket, and both balls slow at a
 * constant rate. Shot works out speeds and times once in its constructor. cueAt and objectAt then
 * give positions at any clock time, and cushionReflection folds the cue ball's path off the
 * cushions.
 */
package club.nordalin.snooker;

final class PracticeGeometry {
    static final double WIDTH = 1778, LENGTH = 3569, BAULK = 737, D = 292, RADIUS = 26.25;
    /**
     * The four corners and the middle of each long side.
     */
    static final Point[] POCKETS = {
            new Point(0, 0), new Point(WIDTH, 0), new Point(0, LENGTH / 2),
            new Point(WIDTH, LENGTH / 2), new Point(0, LENGTH), new Point(WIDTH, LENGTH)
    };

    static final class Point {
        final double x, y;
        Point(double x, double y) { this.x = x; this.y = y; }
        Point plus(Point b) { return new Point(x + b.x, y + b.y); }
        Point times(double s) { return new Point(x * s, y * s); }
        Point minus(Point b) { return new Point(x - b.x, y - b.y); }
        double length() { return Math.hypot(x, y); }
        Point unit() {
            double len = length();
            return len < 1e-9 ? new Point(0, 0) : times(1 / len);
        }
        double dot(Point b) { return x * b.x + y * b.y; }
    }

    static Point spot(int ball) {
        switch (ball) {
            case 2: return new Point(WIDTH / 2 + D, BAULK);
            case 3: return new Point(WIDTH / 2 - D, BAULK);
            case 4: return new Point(WIDTH / 2, BAULK);
            case 5: return new Point(WIDTH / 2, LENGTH / 2);
            case 6: return new Point(WIDTH / 2, LENGTH - LENGTH / 4.0);
            case 7: return new Point(WIDTH / 2, 3245);
            default: throw new IllegalArgumentException("Only a colour has a standard spot");
        }
    }

    /**
     * Bit 0 of quarter mirrors across the width and bit 1 along the length; quarter 3 does both.
     */
    static Point mirror(Point point, int quarter) {
        return new Point((quarter & 1) == 0 ? point.x : WIDTH - point.x,
                (quarter & 2) == 0 ? point.y : LENGTH - point.y);
    }

    static Point normalized(double x, double y) {
        return new Point(x * WIDTH, y * LENGTH);
    }

    static Point bounded(Point ball) {
        return new Point(Math.max(RADIUS, Math.min(WIDTH - RADIUS, ball.x)),
                Math.max(RADIUS, Math.min(LENGTH - RADIUS, ball.y)));
    }

    /**
     * Folds any coordinate into RADIUS to RADIUS + max, as a ball bouncing off cushions would
     * travel. Example: max 1725.5 and value 1800 give 1773.75, which is past max, so the result is
     * 3451 - 1773.75 + 26.25 = 1703.5. The double modulo keeps negative values in range.
     */
    static double reflected(double value, double max) {
        double span = 2 * max, period = ((value - RADIUS) % span + span) % span;
        return RADIUS + (period <= max ? period : span - period);
    }

    static Point cushionReflection(Point ball) {
        return new Point(reflected(ball.x, WIDTH - 2 * RADIUS), reflected(ball.y, LENGTH - 2 * RADIUS));
    }

    /**
     * Gives the cue ball centre at contact: two radii behind the object ball, on the side away
     * from the pocket.
     */
    static Point ghost(Point object, Point pocket) {
        return object.minus(pocket.minus(object).unit().times(2 * RADIUS));
    }

    /**
     * Solves distance = speed*t - deceleration*t*t/2 for its smaller root; the result is infinite
     * when the ball stops first.
     */
    static double time(double distance, double speed, double deceleration) {
        double square = speed * speed - 2 * deceleration * distance;
        return square < 0 ? Double.POSITIVE_INFINITY : (speed - Math.sqrt(square)) / deceleration;
    }

    static final class Shot {
        static final double FRICTION = 360;
        final Point cue, object, pocket, contact, incoming, normal, cueAfter;
        final double speed, impactSpeed, objectSpeed, cueTime, objectTime, objectDistance;

        Shot(Point cue, Point object, Point pocket) {
            this.cue = cue;
            this.object = object;
            this.pocket = pocket;
            contact = ghost(object, pocket);
            incoming = contact.minus(cue).unit();
            normal = pocket.minus(object).unit();
            double cueDistance = contact.minus(cue).length();
            double alignment = Math.max(.12, incoming.dot(normal));
            objectDistance = pocket.minus(object).length();
            // The speed leaves the object ball 1000 times FRICTION of spare v squared at the
            // pocket. It is divided by the square of the cut's cosine, since only that part of the
            // speed passes to the object ball, and the cue ball's loss on the way to contact is
            // added. The floor of .12 on alignment keeps the speed finite for thin cuts.
            speed = Math.sqrt((objectDistance * 2 * FRICTION + FRICTION * 1000) / (alignment * alignment)
                    + 2 * FRICTION * cueDistance);
            cueTime = time(cueDistance, speed, FRICTION);
            impactSpeed = Math.max(0, speed - FRICTION * cueTime);
            objectSpeed = impactSpeed * Math.max(0, incoming.dot(normal));
            // After contact the cue ball keeps its velocity minus the part passed to the object
            // ball.
            cueAfter = incoming.times(impactSpeed).minus(normal.times(objectSpeed));
            objectTime = time(objectDistance, objectSpeed, FRICTION);
        }

        Point cueAt(double clock) {
            if (clock <= 0) return cue;
            if (clock < cueTime) return cue.plus(incoming.times(speed * clock - .5 * FRICTION * clock * clock));
            // Time since contact, capped at the cue ball's stopping time so the ball stays put
            // afterwards.
            double free = Math.min(clock - cueTime, cueAfter.length() / FRICTION);
            return cushionReflection(contact.plus(cueAfter.unit()
                    .times(cueAfter.length() * free - .5 * FRICTION * free * free)));
        }

        Point objectAt(double clock) {
            // The object ball starts moving at cueTime and stops at its stopping time or at the
            // pocket; the distance is also capped at the pocket.
            double rolling = Math.max(0, Math.min(Math.min(objectTime, objectSpeed / FRICTION), clock - cueTime));
            return object.plus(normal.times(Math.min(objectDistance,
                    objectSpeed * rolling - .5 * FRICTION * rolling * rolling)));
        }

        double pottedAt() { return cueTime + objectTime; }
        double duration() { return cueTime + Math.max(Math.min(objectTime, objectSpeed / FRICTION), cueAfter.length() / FRICTION); }
    }
}
