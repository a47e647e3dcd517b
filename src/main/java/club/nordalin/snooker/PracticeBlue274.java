/*
 * Plans a cut pot with constant deceleration, working backwards from the speed the object ball
 * must still have at the target. From that it derives the object speed after impact, the cue speed
 * at contact and the cue's starting speed. The position methods then replay the cue ball and
 * object ball over time, with the cue ball held still for DELAY seconds first.
 */
package club.nordalin.snooker;

/** Simulated long blue pot played from one of four mirrored positions. */
final class PracticeBlue274 {
    /** Seconds before the cue ball starts moving. */
    static final double DELAY = 0.22;
    /**
     * The same constant deceleration, in table units per second squared, applies to both balls.
     */
    static final double DECELERATION = 370.0;

    final PracticeGeometry.Point cue;
    final PracticeGeometry.Point object;
    final PracticeGeometry.Point target;
    final int colour;
    final PracticeGeometry.Point normal;
    /**
     * The cue ball's centre at impact lies 52.5 units behind the object along the pot direction.
     */
    final PracticeGeometry.Point contact;
    final PracticeGeometry.Point incoming;
    final double distance;
    final double potDistance;
    final double objectSpeed;
    final double impactSpeed;
    final double initialSpeed;
    final double hitAt;
    final double tangentSpeed;
    final PracticeGeometry.Point tangent;
    final double potAt;
    final double duration;

    PracticeBlue274(int mask) {
        this(mask, 650);
    }

    PracticeBlue274(int mask, double speed) {
        // Only the low two bits of the mask choose a mirroring of the cue and target, while the
        // object stays on spot 5 unmirrored.
        this(PracticeGeometry.mirror(PracticeGeometry.spot(2), mask & 3),
                PracticeGeometry.spot(5), PracticeGeometry.mirror(
                        new PracticeGeometry.Point(-16, 3607), mask & 3), 5, speed);
    }

    PracticeBlue274(PracticeGeometry.Point cue, PracticeGeometry.Point object,
                    PracticeGeometry.Point target, int colour, double speed) {
        this.cue = cue;
        this.object = object;
        this.target = target;
        this.colour = colour;
        normal = target.minus(object).unit();
        contact = object.minus(normal.times(52.5));
        incoming = contact.minus(cue).unit();
        distance = contact.minus(cue).length();
        potDistance = target.minus(object).length();
        // Uses v² = u² + 2ad in reverse, so after slowing over potDistance the ball still has the
        // given speed at the target.
        objectSpeed = Math.sqrt(speed * speed + 2 * DECELERATION * potDistance);
        // Only the component along the normal transfers, so a thinner cut, with a smaller dot
        // product, needs a faster cue ball.
        impactSpeed = objectSpeed / incoming.dot(normal);
        initialSpeed = Math.sqrt(impactSpeed * impactSpeed + 2 * DECELERATION * distance);
        hitAt = (initialSpeed - impactSpeed) / DECELERATION;
        // What remains of the cue velocity after transfer sets its path and speed along the
        // tangent.
        PracticeGeometry.Point ghostVelocity = incoming.times(impactSpeed).minus(normal.times(objectSpeed));
        tangentSpeed = ghostVelocity.length();
        tangent = ghostVelocity.unit();
        // Time under constant deceleration is distance divided by the average of the start and end
        // speeds.
        potAt = 2 * potDistance / (objectSpeed + speed);
        duration = hitAt + DELAY + Math.max(potAt + .23, tangentSpeed / DECELERATION) + .35;
    }

    private static double distanceAt(double speed, double at) {
        // Time is clamped at the moment the ball stops, so the distance never decreases
        // afterwards.
        double time = Math.max(0, Math.min(at, speed / DECELERATION));
        return speed * time - .5 * DECELERATION * time * time;
    }

    PracticeGeometry.Point cueAt(double at) {
        double t = Math.max(0, at - DELAY);
        if (t <= hitAt) return cue.plus(incoming.times(distanceAt(initialSpeed, t)));
        return PracticeGeometry.cushionReflection(contact.plus(tangent.times(
                distanceAt(tangentSpeed, t - hitAt))));
    }

    PracticeGeometry.Point objectAt(double at) {
        double t = Math.max(0, at - DELAY);
        if (t <= hitAt) return object;
        return object.plus(normal.times(Math.min(potDistance, distanceAt(objectSpeed, t - hitAt))));
    }

    double dropAt(double at) {
        // Ramps from 0 to 1 over 0.19 s, starting once the object reaches the target.
        return Math.max(0, Math.min(1, (Math.max(0, at - DELAY) - hitAt - potAt) / .19));
    }
}
