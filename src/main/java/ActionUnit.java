/**
 * SpriteInfo whose per-tick behaviour is chosen by kind; only kind 16 has steps in update.
 */
public class ActionUnit extends SpriteInfo {
    /**
     * The travel direction, taken from the car's direction with z replaced by roleData[kind][1].
     * In state 0, x and y come from the road frame, and z drops by kPerfMargin before each
     * normalize.
     */
    public Vec3 motion;
    /**
     * The car found once the unit reaches the road; state 1 follows it, and resume clears it.
     */
    public Player2 context = null;
    /**
     * The Sprite id that halt builds timeline from, so attachTo sets it before calling halt.
     */
    public byte level;
    public boolean looping = false;
    public Sprite timeline;

    public ActionUnit() {
        super((byte) 2);
    }

    /**
     * flags is stored as kind and picks the roleData and roleTextures rows; render type is always
     * 2.
     */
    public ActionUnit(byte flags) {
        super((byte) 2);
        this.kind = flags;
    }

    public void setPoints(Vec3[] points) {
        // The points argument is ignored; the sprite is painted at the screen position of target's
        // x and z.
        timeline.paint(RaceGame.screenX(super.target.x), RaceGame.screenY(super.target.z));
    }

    public boolean attachTo(Player2 car) {
        super.slot = car.slot;
        position.set(car.position);
        motion = new Vec3().set(car.direction);
        // pathPoints[0] is the state, [1] the speed (car speed plus roleData[kind][0]) and [2] the
        // countdown for state 1.
        pathPoints = new int[3];
        pathPoints[0] = 0;
        level = RaceGame.instance.roleTextures[kind][0];
        pathPoints[1] = car.speed + RaceGame.instance.roleData[kind][0];
        motion.z = RaceGame.instance.roleData[kind][1];
        segBehind = car.segBehind;
        segment = car.segment;
        segAhead = car.segAhead;
        // Returns halt's result, which is false because the base halt always returns false.
        return halt();
    }

    public boolean halt() {
        boolean halted = super.halt();
        // A new Sprite is built on every halt, so any earlier timeline and its frame are dropped.
        timeline = new Sprite(level);
        timeline.visible = true;
        // looping flips whichever mirroring the new sprite starts with.
        if (looping) {
            if (timeline.mirrored == 0) {
                timeline.mirrored = 1;
            } else {
                timeline.mirrored = 0;
            }
        }
        return halted;
    }

    public void update() {
        // The base position update runs for every kind, before any state step.
        super.updatePosition();
        switch (kind) {
            case 16:
            // State 0 moves until the road is reached, state 1 rides on the found car, and state 3
            // waits as a pending event. Other states do nothing.
            switch (pathPoints[0]) {
                case 0:
                // Road indices wrap with % totalRoadPoints, so segment may grow past the road
                // length.
                motion.x = RaceGame.instance.roadFrames[segment % RaceGame.totalRoadPoints][2].x;
                motion.y = RaceGame.instance.roadFrames[segment % RaceGame.totalRoadPoints][2].y;
                motion.z -= RaceGame.kPerfMargin;
                motion.normalize();
                // The unit moves pathPoints[1] along the unit-length motion each tick.
                position.addScaled(motion, pathPoints[1]);
                if (position.z <= RaceGame.instance.roadFrames[segment % RaceGame.totalRoadPoints][0].z) {
                    position.z = RaceGame.instance.roadFrames[segment % RaceGame.totalRoadPoints][0].z;
                    // The car search uses the range roleData[16][2] around segBehind; no car found
                    // sends the unit straight to state 3.
                    context = RaceGame.instance.findCarInRange(super.slot, position.x, position.y, segBehind, RaceGame.instance.roleData[16][2], false);
                    if (context != null) {
                        pathPoints[0] = 1;
                        timeline = new Sprite(RaceGame.instance.roleTextures[16][1]);
                        pathPoints[2] = RaceGame.instance.roleData[16][3];
                        return;
                    }
                    pathPoints[0] = 3;
                    timeline = new Sprite(RaceGame.instance.roleTextures[16][2]);
                    RaceGame.instance.addPendingEvent(this);
                    return;
                }
                return;
                case 1:
                motion.set(context.heading).negate();
                // Sits 6553 (about 0.1 in 16.16) behind the car's heading and 65536 (1.0) above
                // it.
                position.set(context.position).addScaled(motion, 6553);
                position.z += 65536;
                // Pre-decrement means a countdown of N lasts N + 1 ticks; with N = 2 the values
                // are 1, 0, -1, and the spin starts on the third tick.
                if (--pathPoints[2] < 0) {
                    pathPoints[0] = 3;
                    context.setAnimation(Player2.spinAnim);
                    timeline = new Sprite(RaceGame.instance.roleTextures[16][2]);
                    RaceGame.instance.addPendingEvent(this);
                    return;
                }
                return;
                default:
                return;
            }
            default:
            return;
        }
    }

    /**
     * Hides the sprite but keeps it, so setDepth returns early until halt builds a new visible
     * one.
     */
    public void resume() {
        super.resume();
        context = null;
        timeline.visible = false;
    }

    /**
     * After this, setDepth and resume would dereference a null timeline; halt must run first.
     */
    public void deactivate() {
        super.deactivate();
        timeline = null;
        motion = null;
    }

    public void setAnimation(byte mode) {}

    /**
     * Uses the first index whose pitchTable value is above frame, or the table length when none
     * is. That is capped at the last sequence, and the current frame index is kept. With
     * pitchTable {10, 20}, frame 15 gives 1 and frame 25 gives 2, capped to count - 1.
     */
    public void setDepth(int frame) {
        if (!timeline.visible) {
            return;
        }
        int current = timeline.getFrameIndex();
        int sequence = RaceGame.pitchTable.length;
        for (int index = 0; index < RaceGame.pitchTable.length; index++) {
            if (frame < RaceGame.pitchTable[index]) {
                sequence = index;
                break;
            }
        }
        if (sequence >= timeline.getSequenceCount()) {
            sequence = timeline.getSequenceCount() - 1;
        }
        applyFrame(timeline, sequence, current);
    }

    /**
     * Switches sequence only when it differs, carrying frameNo over when the new sequence has that
     * many frames; the sprite always advances one update.
     */
    public void applyFrame(Sprite sprite, int sequence, int frameNo) {
        if (sequence != sprite.getSequence()) {
            sprite.setSequence(sequence);
            if (frameNo >= 0 && frameNo < sprite.getCurrentFrameCount()) {
                sprite.setSequenceFrame(sequence, frameNo);
            }
        }
        sprite.update();
    }
}
