/**
 * SpriteInfo whose triangles are painted in sortDepths order. Kinds 13 and 23 select the two
 * behaviours run by halt, update and stepTimer.
 */
public class Actor extends SpriteInfo {
    /**
     * Three-entry vertex index lists, one per face; setPoints reads entries 0, 1 and 2 of
     * faces[faceOrder[i]] as indices into the points it is given.
     */
    public int[] vertices;
    /**
     * Perpendicular to the road direction in the xy plane. State 1 rebuilds it on each call, and
     * the side in pathPoints[10] picks which of the two perpendiculars is used.
     */
    public Vec3 sideways;
    public byte[][] faces;
    /**
     * Face indices in drawing order. swap moves them in step with sortDepths, so slot i of both
     * arrays always describes the same face.
     */
    public byte[] faceOrder;
    /**
     * Depth of the face in the same slot of faceOrder. sortRange orders it ascending, which the
     * early break in setPoints depends on.
     */
    public int[] sortDepths;
    public int scale;
    /**
     * Colour table indexed by face number, used while colorFrame is 0.
     */
    public int[] faceColors;
    /**
     * Alternative colour tables that setPoints cycles through when colorFrame is nonzero.
     */
    public int[][] colorFrames;
    public byte colorFrame;
    /**
     * For kind 13, the object being carried; for kind 23, the object being chased, later cast to
     * Player2. resume and every release path set it back to null.
     */
    public SpriteInfo target2;
    /**
     * Current position in colorFrames, kept between calls so the cycle continues from frame to
     * frame.
     */
    public byte tableIndex;
    /**
     * Scratch vectors reused on each update; nothing in them is meant to last from one call to the
     * next.
     */
    private final Vec3 tempVecA = new Vec3();
    private final Vec3 tempVecB = new Vec3();

    public Actor(byte type) {
        super(type);
        this.scale = 65536;
        this.colorFrame = 0;
        this.target2 = null;
    }

    /**
     * Fills one triangle per face, with the colour from the current table. Each corner comes from
     * points[] at the face's vertex indices.
     */
    public void setPoints(Vec3[] points) {
        int lastIndex = this.faceOrder.length - 1;
        int[] table;
        // A nonzero colorFrame cycles the colour tables, advancing whenever RaceGame.frameCounter is a
        // multiple of colorFrame; with three tables the index runs 0, 1, 2, 0.
        if (this.colorFrame != 0) {
            if (RaceGame.frameCounter % this.colorFrame == 0) {
                this.tableIndex = (byte)((this.tableIndex + 1) % this.colorFrames.length);
            }
            table = this.colorFrames[this.tableIndex];
        }
        else {
            table = this.faceColors;
        }
        // Triangles are drawn from the back; the depth cut-off only applies when kind is 0.
        for (int i = lastIndex; i >= 0; --i) {
            // Because sortDepths is ascending after sortRange, the first face found at or below
            // nearPlane means every face left in the walk is too, so the loop can stop there.
            if (this.renderType == 0 && this.sortDepths[i] <= RaceGame.nearPlane) {
                break;
            }
            final byte v0 = this.faces[this.faceOrder[i]][0];
            final byte v1 = this.faces[this.faceOrder[i]][1];
            final byte v2 = this.faces[this.faceOrder[i]][2];
            RaceGame.gameCanvas.setColor(RandomUtil.valueAtRun(table, this.faceOrder[i]));
            // Screen x comes from each point's x and screen y from its z; a point's y never
            // changes where it is drawn.
            RaceGame.gameCanvas.fillTriangle(RaceGame.screenX(points[v0].x), RaceGame.screenY(points[v0].z), RaceGame.screenX(points[v1].x), RaceGame.screenY(points[v1].z), RaceGame.screenX(points[v2].x), RaceGame.screenY(points[v2].z));
        }
    }

    public boolean halt() {
        // The superclass result is returned for every kind except 13, which forces true.
        boolean result = super.halt();
        switch (this.kind) {
            case 13: {
                // Layout for kind 13: [0] state, [1] sideways step, [2] state countdown, [3]
                // carry timer, [4..6] saved position, [7] height above road, [8] value passed to
                // the car searches, [9] 1 when the target came from findCarInRange, [10] side, 0 or
                // 1.
                this.pathPoints = new int[11];
                result = true;
                this.sideways = new Vec3();
                // Called before segment is read below to choose the road frame.
                RaceGame.instance.updateRoadPosition(this);
                // Saves the start position in [4..6] so deactivate can put it back.
                this.pathPoints[4] = this.position.x;
                this.pathPoints[5] = this.position.y;
                this.pathPoints[6] = this.position.z;
                // Keeps only the height above the road. For example, with z 500 over a road point
                // at z 300, [7] is 200; the position then snaps to the road point and is raised by
                // 200 again.
                this.pathPoints[7] = this.position.z - RaceGame.instance.roadFrames[this.segment % RaceGame.totalRoadPoints][0].z;
                this.position.set(RaceGame.instance.roadFrames[this.segment % RaceGame.totalRoadPoints][0]);
                this.position.z += this.pathPoints[7];
                // The side is the parity of RandomUtil.random(10).
                this.pathPoints[10] = RandomUtil.random(10) % 2;
                // [3] and [9] keep their initial 0 from the new array, so the first stepTimer call
                // counts [3] down to -1 and searches for a target at once.
                this.pathPoints[0] = 0;
                this.pathPoints[1] = RaceGame.instance.roleData[this.kind][0];
                this.pathPoints[2] = RaceGame.instance.roleData[this.kind][1];
                this.pathPoints[8] = RaceGame.instance.roleData[this.kind][7];
                break;
            }
        }
        return result;
    }

    /**
     * No-op for actors; the frame is ignored.
     */
    public void setDepth(int frame) {
    }

    public void update() {
        // Moves first through the superclass, then runs the kind-specific step.
        super.updatePosition();
        switch (this.kind) {
            case 13: {
                // States run 0, then 1, then 2, then 3. State 0 waits, state 1 wanders across the
                // road, state 2 waits for startWaitTicks, and state 3 stays idle.
                switch (this.pathPoints[0]) {
                    case 0: {
                        // Pre-decrement: a countdown of 3 gives three calls that run stepTimer,
                        // and the fourth call switches to state 1.
                        if (--this.pathPoints[2] >= 0) {
                            this.stepTimer();
                            return;
                        }
                        this.pathPoints[0] = 1;
                        // Loads how many calls state 1 lasts.
                        this.pathPoints[2] = RaceGame.instance.roleData[this.kind][2];
                        return;
                    }
                    case 1: {
                        if (--this.pathPoints[2] >= 0) {
                            // segment wraps modulo totalRoadPoints, so an index past the last road
                            // point starts again at 0.
                            final int roadIndex = this.segment % RaceGame.totalRoadPoints;
                            // Entry [2] of a road frame serves as the travel direction and entry
                            // [0] as the point on the road.
                            final Vec3 direction = RaceGame.instance.roadFrames[roadIndex][2];
                            final Vec3 roadPoint = RaceGame.instance.roadFrames[roadIndex][0];
                            if (this.pathPoints[10] != 0) {
                                this.sideways.set(-direction.y, direction.x, 0);
                            }
                            else {
                                this.sideways.set(direction.y, -direction.x, 0);
                            }
                            // Steps sideways by pathPoints[1] on every state-1 call.
                            this.position.addScaled(this.sideways, this.pathPoints[1]);
                            // The forward step is Fixed.ratio of the player car's speed to
                            // roleData[3] along the normalized direction, so it tracks the
                            // player's speed.
                            this.position.addScaled(this.tempVecB.set(direction).normalize(), Fixed.ratio(RaceGame.playerCar.speed, RaceGame.instance.roleData[this.kind][3]));
                            this.tempVecA.set(this.position).subtract(roadPoint);
                            // Works out to x·dx + y·dy, the offset's component along the road
                            // direction in the xy plane; z is rebuilt from it below.
                            final int along = Fixed.multiply(this.tempVecA.x, direction.x) - Fixed.multiply(this.tempVecA.y, -direction.y);
                            // The cross component x·(-dy) + y·dx is the distance off the centre
                            // line. Once it reaches the limit, ++ then % 2 toggles the side
                            // between 0 and 1, so the actor zig-zags.
                            if (Fixed.abs(Fixed.multiply(this.tempVecA.x, -direction.y) + Fixed.multiply(this.tempVecA.y, direction.x)) >= Fixed.ratio(RaceGame.roadHalfWidth, 80)) {
                                this.pathPoints[10] = ++this.pathPoints[10] % 2;
                            }
                            // Puts z on the road's slope at that distance along, plus the saved
                            // height in [7], so the actor keeps a fixed height over a sloping
                            // road.
                            this.position.z = Fixed.multiply(direction.z, along) + RaceGame.instance.roadFrames[roadIndex][0].z + this.pathPoints[7];
                            this.stepTimer();
                            return;
                        }
                        // When state 1 ends, any carried target is let go with stopping set.
                        if (this.target2 != null) {
                            this.target2.stopping = true;
                            this.target2 = null;
                        }
                        this.pathPoints[0] = 2;
                        return;
                    }
                    case 2: {
                        // Runs only before startWaitTicks; otherwise the actor stays in state 2 and
                        // this is retried on every call.
                        if (this.segAhead < RaceGame.instance.startWaitTicks) {
                            // Lifts z by twice the sideways step. resume then clears target2
                            // through the override below.
                            this.position.z += this.pathPoints[1] << 1;
                            this.pathPoints[0] = 3;
                            this.resume();
                        }
                    }
                    // State 2 falls through to here; state 3 and any higher value do nothing.
                    default: {
                        return;
                    }
                }
            }
            case 23: {
                // roleData[3] is both the distance moved per call and the arrival radius.
                final int step = RaceGame.instance.roleData[this.kind][3];
                // target2 must already be set for kind 23. While the value divideByXyLength
                // returns for the offset to it exceeds step, the actor moves by that vector scaled
                // by step, with z zeroed so only x and y change.
                if (this.tempVecA.set(this.target2.position).subtract(this.position).divideByXyLength() > step) {
                    this.tempVecA.z = 0;
                    this.position.addScaled(this.tempVecA, step);
                    // Height is pinned to the road point's z plus roleData[2].
                    this.position.z = RaceGame.instance.roadFrames[this.segment % RaceGame.totalRoadPoints][0].z + RaceGame.instance.roleData[this.kind][2];
                    return;
                }
                ((Player2)this.target2).missileAnim = new Sprite(RaceGame.instance.roleTextures[this.kind][0]);
                (((Player2)this.target2).missileAnim).setSequence(((Player2)this.target2).animIndex);
                (((Player2)this.target2).missileAnim).update();
                ((Player2)this.target2).flags |= 0x400;
                ((Player2)this.target2).reverse = true;
                ((Player2)this.target2).effectTimer = RaceGame.instance.roleData[this.kind][4];
                // The hit effect needs target2 to be a Player2. It is read before resume, because
                // resume nulls target2.
                this.target2.setAnimation(Player2.hitAnim);
                this.resume();
                break;
            }
        }
    }

    public void resume() {
        super.resume();
        // Clearing target2 here means every path through resume, including state 2 and kind 23
        // arrival, drops the target.
        this.target2 = null;
    }

    public void deactivate() {
        switch (this.kind) {
            case 13: {
                // Restores the position saved by halt for kind 13 before the superclass
                // deactivates.
                this.position.x = this.pathPoints[4];
                this.position.y = this.pathPoints[5];
                this.position.z = this.pathPoints[6];
                break;
            }
        }
        super.deactivate();
        // Cleared here, so halt must run again before state 1 reads sideways.
        this.sideways = null;
    }

    /**
     * pathPoints[3] times both the carry and the pause between searches. When it runs out with no
     * target, a findCarInRange result without flag 512 is preferred, else nearestObject; a found target
     * gets roleData[4] calls of carrying.
     */
    private void stepTimer() {
        // Pre-decrement: an entry value of 0 becomes -1, which is clamped back to 0 and starts a
        // search; any positive value is a pause or carry still running.
        if (--this.pathPoints[3] < 0) {
            this.pathPoints[3] = 0;
            if (this.target2 == null) {
                // Passes the slot, xy position, segBehind and the range value in [8], with false
                // as the last argument.
                final Player2 car = RaceGame.instance.findCarInRange(this.slot, this.position.x, this.position.y, this.segBehind, this.pathPoints[8],false);
                if (car != null && !car.hasFlag(512)) {
                    this.target2 = car;
                    this.pathPoints[9] = 1;
                }
                else {
                    this.pathPoints[9] = 0;
                }
                // Falls back to nearestObject with the same range value only when no usable car
                // was found.
                if (this.target2 == null) {
                    this.target2 = RaceGame.instance.nearestObject(this.position, this.pathPoints[8]);
                }
                if (this.target2 != null) {
                    // Starts the carry. With roleData[4] at 5, the next five calls count 4, 3, 2,
                    // 1, 0 and each moves the target; the call that reaches 0 also releases it.
                    this.pathPoints[3] = RaceGame.instance.roleData[this.kind][4];
                }
            }
            // A search call never moves anything, even when it finds a target.
            return;
        }
        if (this.target2 != null) {
            // A target picked by findCarInRange is dropped as soon as it gains flag 512, followed by
            // the roleData[6] pause.
            if (this.pathPoints[9] != 0 && ((Player2)this.target2).hasFlag(512)) {
                this.target2.stopping = true;
                this.target2 = null;
                this.pathPoints[3] = RaceGame.instance.roleData[this.kind][6];
                return;
            }
            (this.target2).position.set(this.position.x, this.position.y, (this.target2).position.z + RaceGame.instance.roleData[this.kind][5]);
            // Release at the end of the carry. Dropping the player car also sends this actor to
            // state 2, and [3] is reloaded with the roleData[6] pause before the next search.
            if (this.pathPoints[3] == 0) {
                this.target2.stopping = true;
                this.target2.setAnimation(Player2.crashAnim);
                if (this.target2 == RaceGame.playerCar) {
                    this.pathPoints[0] = 2;
                }
                this.target2 = null;
                this.pathPoints[3] = RaceGame.instance.roleData[this.kind][6];
            }
        }
    }

    /**
     * mode is ignored. For kind 13 any target is released with stopping set and the actor moves to
     * state 2.
     */
    public void setAnimation(byte mode) {
        switch (this.kind) {
            case 13: {
                if (this.target2 != null) {
                    this.target2.stopping = true;
                    this.target2 = null;
                }
                this.pathPoints[0] = 2;
                break;
            }
        }
    }

    // Quicksort of faceOrder by sortDepths over the inclusive range.
    public void sortRange(int left, int right) {
        // start and end keep the original bounds while left and right move during partitioning;
        // ranges with fewer than two slots return at once.
        int start = left;
        final int end = right;
        if (right - left >= 1) {
            // The pivot is the first slot. For example, depths [5, 9, 2] become [5, 2, 9] after
            // the swap and [2, 5, 9] once the pivot moves to right, and then both one-slot sides
            // recurse.
            final int pivot = this.sortDepths[left];
            while (right > left) {
                while (this.sortDepths[left] <= pivot && left <= end && right > left) {
                    ++left;
                }
                while (this.sortDepths[right] > pivot && right >= start && right >= left) {
                    --right;
                }
                if (right > left) {
                    this.swap(left, right);
                }
            }
            // Moves the pivot into its final slot at right, then sorts the two sides of it.
            this.swap(start, right);
            this.sortRange(start, right - 1);
            this.sortRange(right + 1, end);
        }
    }

    /**
     * Swaps the same two slots in faceOrder and sortDepths, so depths stay with their faces.
     */
    public final void swap(final int first, final int second) {
        final byte order = this.faceOrder[first];
        this.faceOrder[first] = this.faceOrder[second];
        this.faceOrder[second] = order;
        final int depth = this.sortDepths[first];
        this.sortDepths[first] = this.sortDepths[second];
        this.sortDepths[second] = depth;
    }
}
