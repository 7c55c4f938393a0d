public class Player2 extends ActionUnit {
    public static final int[] baseA = {196608, 229376, 245760, 262144, 366940};
    public static final int levelCount = baseA.length;
    public static final int[] delays = {6000, 3000, 2000, 1000, 500};
    public static int maxGauge = 52428;
    public static int startGauge = 52428;
    public static int[] turnSteps = {0, 2500, 1250, 1000, 750, 500, 500};
    public static int[] topTurnSteps = {0, 2500, 1250, 1000, 750, 250, 250};
    public static int[] returnSteps = {2000, 4000, 4000, 4000, 4000, 4000, 4000};
    public static int[] topReturnSteps = {1500, 3000, 9000, 4000, 9000, 4000, 6000};
    /**
     * These arrays hold references, so writing elements of the four step arrays above
     * shows through here, but reassigning those fields later does not. Only the last level uses
     * topTurnSteps and topReturnSteps.
     */
    public static final int[][] speedTables = {turnSteps, turnSteps, turnSteps, turnSteps, topTurnSteps};
    public static final int speedTableLen = speedTables[0].length;
    public static final int[][] rateTablesA = {returnSteps, returnSteps, returnSteps, returnSteps, topReturnSteps};
    public static final int[][] rateTablesB = {returnSteps, returnSteps, returnSteps, returnSteps, topReturnSteps};
    /**
     * Holds copies of the int values taken at class load, so later writes to maxGauge or
     * startGauge do not reach it.
     */
    public static int[] gauges = {maxGauge, maxGauge, maxGauge, maxGauge, startGauge};
    public static final int defaultRefillRate = Fixed.toFixed(2);
    public static int finishSlowdown;
    public static byte crashAnim;
    public static byte slowAnim;
    public static byte spinAnim;
    public static byte shrinkAnim;
    public static byte freezeAnim;
    public static byte hitAnim;
    public static byte weaponEndAnim;
    public static byte[] gearSteps;
    public static int frameCount2;
    public static int[][] hitBoxes;
    public static int boostTicks = 70;
    public static int boostPercent = 140;
    public static int refillRate = defaultRefillRate;
    public static int drainRate = 93622;
    public static byte carCount;
    public Sprite[] frames;
    public Sprite sprite;
    public Sprite shadow;
    public Sprite idleAnim;
    public Sprite shieldAnim;
    public Sprite deadAnim;
    public Sprite missileAnim;
    public Actor weapon;
    public int animIndex;
    public SpriteInfo itemTarget;
    public int flags;
    public int speed;
    public int score;
    public static byte scale;
    public static byte brakePercent;
    public static int tick2;
    public static byte[] roadTexIds;
    public static byte frameData[];
    public static byte idleId;
    public static byte walkId;
    public static byte jumpId;
    public static byte attackId;
    public static byte deadId;
    public static byte[] stateCounts = new byte[11];
    public final Vec3 heading = new Vec3();
    public final Vec3 direction = new Vec3();
    public boolean wallCrash;
    public boolean wasHit;
    public boolean facingLeft;
    public int lives;
    public int energy;
    public int energyFloor;
    public int targetSpeed;
    public int timer;
    public int delay;
    public int jumpCount;
    public int hitIndex;
    public int gear;
    public int accel;
    public int spread;
    public int recoil;
    public int effectTimer;
    public int steer;
    public int turnRate;
    public int stepCount;
    public int burst;
    public int viewSpeed;
    public boolean facingAway;
    public boolean boostHeld;
    public boolean started;
    public boolean reverse;
    public int armor;
    public int rageTicks;
    public int lateralPos;
    public int lockTicks;
    public int pendingHits;
    public int windup;
    public int slideTicks;
    public int guardTicks;
    public int pressTicks;
    public boolean coasting;
    public boolean counterSteer;
    public int state;
    public int prevState;
    public int stateTicks;
    public int distanceToPlayer;
    public int lookahead;
    public int lateralOffset;
    public int savedOffset;
    public int offsetTimer;
    public int place;
    public int respawnSeg;
    public int invulTimer;
    public int itemTimer;
    public byte item;
    public byte actionKind;
    public static int[] thresholdsA;
    public static int[] thresholdsB;
    public static byte speedScale;
    private final Vec3 tmpVelocity = new Vec3();

    /**
     * Kind is 1 for the player's car and 2 for a computer car. Slot selects the
     * frameData row, and energy starts at one unit.
     */
    public Player2(byte kind, byte slot) {
        this.kind = kind;
        this.slot = slot;
        this.targetSpeed = 0;
        this.energy = 6553600;
        this.radius = 196608;
    }

    public void update() {
        updatePosition();
        // Both road indices wrap modulo totalRoadPoints, so frameCount and tick may run past the
        // end of the track.
        tmpVelocity.set(RaceGame.instance.roadFrames[(segBehind) % RaceGame.totalRoadPoints][2]).add(RaceGame.instance.roadFrames[(segAhead) % RaceGame.totalRoadPoints][2]).normalizeXy();
        int roadDot = Fixed.multiply(heading.x, tmpVelocity.x) + Fixed.multiply(heading.y, tmpVelocity.y);
        // When the dot product with the road direction falls below 61583, the cosine used below,
        // the heading snaps to 20 degrees either side of the road direction and steer and turnRate
        // are dropped.
        if(61583 > roadDot) {
            wallCrash = true;
            int rotatedX;
            int rotatedY;
            // Rotate the road direction by +/-20 degrees (cos/sin in 16.16 fixed point)
            if(tmpVelocity.cross2D(heading) >= 0) {
                rotatedX = Fixed.multiply(tmpVelocity.x, 61583) - Fixed.multiply(tmpVelocity.y, 22414);
                rotatedY = Fixed.multiply(tmpVelocity.x, 22414) + Fixed.multiply(tmpVelocity.y, 61583);
            } else {
                rotatedX = Fixed.multiply(tmpVelocity.x, 61583) - Fixed.multiply(tmpVelocity.y, -22414);
                rotatedY = Fixed.multiply(tmpVelocity.x, -22414) + Fixed.multiply(tmpVelocity.y, 61583);
            }
            steer = 0;
            turnRate = 0;
            heading.set(rotatedX, rotatedY, 0);
        } else {
            wallCrash = false;
        }
        // Without flag 256, z is recomputed from tmpVelocity.z. With it, z falls by kPerfMargin
        // each call.
        if(!hasFlag(256)) {
            heading.z = Fixed.multiply(tmpVelocity.z, Fixed.multiply(heading.x, tmpVelocity.x) - Fixed.multiply(heading.y, -tmpVelocity.y));
        } else {
            heading.z -= RaceGame.kPerfMargin;
        }
        // Any of the four low bits makes direction follow heading directly. Otherwise direction
        // is multiplied by spread, which updateMotion sets from gauges, before heading is added.
        if(hasFlag(15)) {
            direction.set(heading);
            steer = 0;
            turnRate = 0;
        } else {
            direction.scale(spread).add(heading);
        }
        direction.normalize();
        tmpVelocity.set(direction).scale(speed);
        // Besides the step scaled by speed, position always drops by kPerfMargin in z.
        position.add(tmpVelocity).add(0, 0, -RaceGame.kPerfMargin);
    }

    // Orders by frame first, then by draw order
    public final int compareAhead(Player2 other) {
        return (segBehind - other.segBehind) != 0 ? segBehind - other.segBehind : lateralPos - other.lateralPos;
    }

    /**
     * Each sprite made here acquires its resource once, and release releases the same
     * set, so the two lists must stay in step. Each slot's row in frameData has frameCount2
     * entries.
     */
    public final void initAnimations() {
        frames = new Sprite[frameCount2];
        for(int i = 0; i < frameCount2; i++) {
            byte res = frameData[slot*frameCount2 + i];
            frames[i] = new Sprite(res);
            Sprite.acquire(res);
        }
        shadow = new Sprite(idleId);
        Sprite.acquire(idleId);
        sprite = new Sprite(walkId);
        Sprite.acquire(walkId);
        idleAnim = new Sprite(jumpId);
        Sprite.acquire(jumpId);
        shieldAnim = new Sprite(attackId);
        Sprite.acquire(attackId);
        deadAnim = new Sprite(deadId);
        Sprite.acquire(deadId);
    }

    /**
     * Call only after initAnimations, because every sprite is dereferenced.
     */
    public final void release() {
        for(int i = 0; i < frameCount2; i++)
            Sprite.release(frames[i].pivot);
        Sprite.release(shadow.pivot);
        Sprite.release(sprite.pivot);
        Sprite.release(idleAnim.pivot);
        Sprite.release(shieldAnim.pivot);
        Sprite.release(deadAnim.pivot);
        frames = null;
        deadAnim = null;
        shieldAnim = null;
        idleAnim = null;
        shadow = null;
        sprite = null;
    }

    public void setPoints(Vec3[] ary) {
        int screenX = RaceGame.screenX(target.x);
        int screenY = RaceGame.screenY(target.z);
        if(hasFlag(2048)) {
            // Kind 21 is drawn before the shadow and body, so it sits beneath them. Kind 18
            // further down is drawn last, on top.
            switch(actionKind) {
                case 21:
                    // A roleData row keeps the stroke count at index 2 and colors from index 3.
                    // With a row of length 7 there are 4 colors, and hitIndex runs 1, 2, 3, 0 and
                    // so on.
                    int j = RaceGame.instance.roleData[actionKind].length - 3;
                    for(int i = 0; i < RaceGame.instance.roleData[actionKind][2]; i++) {
                        hitIndex = ++hitIndex % j;
                        int color = RaceGame.instance.roleData[actionKind][hitIndex + 3];
                        RaceGame.gameCanvas.setColor(color);
                        int tX = RaceGame.screenX(itemTarget.target.x);
                        int tY = RaceGame.screenY(itemTarget.target.z);
                        int dr = Fixed.abs(itemTarget.segment - segment);
                        // The jitter shrinks as animIndex grows: animIndex 4 divides it by 3.
                        int x2 = (RandomUtil.random(10) % 60 - 30) / (animIndex / 2 + 1);
                        int y2 = (RandomUtil.random(10) % 30 - 15) / (dr / 2 + 1);
                        drawSlashWide(screenX + 0, screenY + 0 - (10 - animIndex), tX + 0, tY + 0 - (10 - dr), x2, y2);
                    }
                    break;
            }
        }
        if(!hasFlag(256))
            shadow.paint(screenX, screenY);
        if(hasFlag(7)) {
            idleAnim.paint(screenX, screenY);
        } else {
            frames[animIndex].paint(screenX, screenY);
            sprite.paint(screenX, screenY);
            if(hasFlag(4096)) {
                shieldAnim.paint(screenX, screenY);
            } else if(speed > 0 && speed >= thresholdsA[levelCount - 3] || super.kind == 1 && boostHeld) {
                deadAnim.paint(screenX, screenY);
            }
        }
        if(hasFlag(16384)) {
            switch(actionKind) {
                case 15:
                case 22:
                    RaceGame.instance.transformPoint(weapon.position, weapon.viewPos);
                    RaceGame.instance.projectObject(weapon, ary);
                    weapon.setPoints(ary);
                    break;
            }
        }
        if(hasFlag(1024))
            missileAnim.paint(screenX, screenY);
        if(hasFlag(2048)) {
            switch(actionKind) {
                case 18:
                    int w1 = RaceGame.instance.roleData[actionKind].length - 3;
                    for(int i = 0; i < RaceGame.instance.roleData[actionKind][2]; i++) {
                        int r1 = (RandomUtil.random(10) % 40 - 20) / (animIndex / 2 + 1);
                        // The bolt narrows as animIndex grows: 30 wide at animIndex 0 and 10 at
                        // animIndex 2.
                        int w2 = 30 / (animIndex + 1);
                        hitIndex = ++hitIndex % w1;
                        int color2 = RaceGame.instance.roleData[actionKind][hitIndex + 3];
                        RaceGame.gameCanvas.setColor(color2);
                        int r3 = (RandomUtil.random(10) % 100 - 50) / (animIndex / 2 + 1);
                        int y_mid = screenY;
                        // For non-negative random values the first bend lies between a quarter and
                        // three quarters of screenY. For example, screenY 120 gives 30 to 89.
                        int y_m1 = RandomUtil.random(10) % (y_mid >> 1) + (y_mid >> 2);
                        int y_m2 = y_mid - y_m1;
                        int halfW = w2 >> 1;
                        // Zig-zag bolt in three segments from the top of the screen down to the unit
                        drawSlash(screenX + r1, 0, screenX + r1 + r3, y_m1, halfW);
                        int y_m3 = RandomUtil.random(10) % (y_m2 >> 1) + (y_m2 >> 2);
                        drawSlash(screenX + r1 + r3, y_m1, screenX + r1 - r3, y_m1 + y_m3, halfW);
                        drawSlash(screenX + r1 - r3, y_m1 + y_m3, screenX + r1, screenY, halfW);
                        // When the random value is a multiple of 3, a full-height column is also
                        // filled in the next color.
                        if(RandomUtil.random(10) % 3 == 0) {
                            hitIndex = ++hitIndex % w1;
                            color2 = RaceGame.instance.roleData[actionKind][hitIndex + 3];
                            RaceGame.gameCanvas.setColor(color2);
                            RaceGame.gameCanvas.fillRect(screenX + r1 - (w2 >> 1), 0, w2, screenY);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Two triangles form a band from (p1, p2) to (p3, p4), with half-width p5 at both ends.
     */
    private final void drawSlash(int p1, int p2, int p3, int p4, int p5) {
        RaceGame.gameCanvas.fillTriangle(p1 - p5, p2, p1 + p5, p2, p3 - p5, p4);
        RaceGame.gameCanvas.fillTriangle(p1 + p5, p2, p3 - p5, p4, p3 + p5, p4);
    }

    /**
     * The same band, but with half-width p5 at the start and p6 at the end.
     */
    private final void drawSlashWide(int p1, int p2, int p3, int p4, int p5, int p6) {
        RaceGame.gameCanvas.fillTriangle(p1 - p5, p2, p1 + p5, p2, p3 - p6, p4);
        RaceGame.gameCanvas.fillTriangle(p1 + p5, p2, p3 - p6, p4, p3 + p6, p4);
    }

    /**
     * animIndex is the first band whose pitchTable bound exceeds frame, or pitchTable.length past
     * the last bound, so frames and hitBoxes need an entry at that index as well. idx sums the
     * gearSteps of the bands before it.
     */
    public void setDepth(int frame) {
        int isBackward = facingAway ? 1 : 0;
        int idx = 0;
        // These frame indices are read before any sequence changes below, then passed to
        // applyFrame.
        int f0 = idleAnim.getFrameIndex();
        int f1 = sprite.getFrameIndex();
        int f2 = deadAnim.getFrameIndex();
        int f3 = shieldAnim.getFrameIndex();
        int f4 = hasFlag(1024) ? missileAnim.getFrameIndex() : 0;
        animIndex = RaceGame.pitchTable.length;
        for(int i = 0; i < RaceGame.pitchTable.length; i++) {
            if(frame < RaceGame.pitchTable[i]) {
                animIndex = i;
                break;
            }
            idx += gearSteps[i];
        }
        int subIdx = 0;
        // subIdx counts the leading entries above viewSpeed. With a row {30, 20, 10} and viewSpeed
        // 15 it is 2.
        for(int j = 0; j < hitBoxes[animIndex].length; j++) {
            if(viewSpeed >= hitBoxes[animIndex][j]) {
                break;
            }
            subIdx++;
        }
        if(hasFlag(7)) {
            applyFrame(idleAnim, animIndex, f0);
        } else {
            Sprite m1 = sprite;
            Sprite m2 = frames[animIndex];
            Sprite m3 = shadow;
            Sprite m4 = deadAnim;
            Sprite m5 = shieldAnim;
            m5.mirrored = (byte) isBackward;
            m4.mirrored = (byte) isBackward;
            m3.mirrored = (byte) isBackward;
            m2.mirrored = (byte) isBackward;
            m1.mirrored = (byte) isBackward;
            m2.setSequence(subIdx);
            m2.update();
            if(steer != 0)
                sprite.flagIndex = 1;
            else
                sprite.flagIndex = 0;
            // The body sequence is the band offset plus subIdx. With gearSteps {3, 4} and
            // animIndex 2 the offset is 7.
            applyFrame(sprite, idx + subIdx, f1);
            if(!started) {
                sprite.setSequenceFrame(idx + subIdx, 0);
            }
            if(hasFlag(4096)) {
                applyFrame(shieldAnim, idx + subIdx, f3);
            } else {
                applyFrame(deadAnim, idx + subIdx, f2);
            }
        }
        if(hasFlag(1024)) {
            if(!reverse)
                applyFrame(missileAnim, idx + subIdx, f4);
            else
                applyFrame(missileAnim, animIndex, f4);
        }
        shadow.setSequence(idx + subIdx);
        shadow.update();
    }

    /**
     * Only the current frame layer, the body and the shadow change visibility. The other layers
     * keep theirs.
     */
    public final void setVisible(boolean visible) {
        Sprite frameLayer = frames[animIndex];
        Sprite body = sprite;
        frameLayer.visible = visible;
        body.visible = visible;
        shadow.visible = visible;
    }

    /**
     * Energy counts lives in units of 6553600, with a cap of three units (19660800). Flag 0x1000
     * drains toward energyFloor and clears itself once energy falls below it. Otherwise, while
     * lives are under three and no lock bit is set, energy refills and lives becomes the number of
     * whole units, so 14000000 gives 2.
     */
    public void updateBoost() {
        if(hasFlag(4096)) {
            energy -= drainRate;
            if(energy < energyFloor) {
                flags &= ~0x1000;
            }
        } else if(lives < 3 && !hasFlag(15)) {
            // The cap is checked before adding, so energy can pass 19660800 by less than one
            // refillRate step.
            if(energy < 19660800) {
                energy += refillRate;
            }
            lives = 0;
            for(int i = 1; i <= 3; i++) {
                if(energy >= i * 6553600) {
                    lives++;
                }
            }
        }
    }

    /**
     * Raises energy to the next whole unit strictly above it. Both 7000000 and 6553600 become
     * 13107200, and 19660800 or more is left alone.
     */
    public void startEffect() {
        for(int i = 1; i <= 3; i++) {
            if(energy < i * 6553600) {
                energy = i * 6553600;
                break;
            }
        }
    }

    /**
     * Flag 512 blocks this. Otherwise it sets lock bit 4, which updatePlayer and updateAi count down, and ends
     * any drain by clearing 0x1000.
     */
    public void setAnimation(byte severity) {
        if(hasFlag(512)) {
            return;
        }
        int v1 = 327680;
        int v3 = v1 - (Fixed.toFixed(3) >> 1);
        int v5 = v3 >> 16;
        // lockTicks, timer and pendingHits all start at the integer part of v3 times scale.
        int v7 = v5 * scale;
        lockTicks = v7;
        timer = v7;
        pendingHits = v7;
        flags |= 4;
        flags &= ~0x1000;
        // targetSpeed is recomputed only when speed exceeds half of it. v0 is clamped at 0 first, and
        // flag 0x20 starts the countdown in updateMotion.
        if(speed > targetSpeed >> 1) {
            int v0 = 100 - (v5 * severity - speedScale);
            targetSpeed = Fixed.ratio(thresholdsA[levelCount - 2], v0 < 0 ? 0 : v0);
            flags |= 0x20;
            if(this == RaceGame.playerCar) {
                RaceGame.clearBuffers();
            }
        }
    }

    /**
     * energyFloor sits one unit below current energy, but never below the lives left after the
     * decrement. For example, energy 15000000 with 3 lives gives a floor of 8446400, which is
     * raised to 13107200. Flag 0x1010 starts the drain and the 0x10 countdown.
     */
    public void useBoost() {
        energyFloor = energy - 6553600;
        flags |= 0x1010;
        targetSpeed = Fixed.ratio(thresholdsA[levelCount - 2], boostPercent);
        if(targetSpeed > baseA[levelCount - 2]) {
            targetSpeed = baseA[levelCount - 1];
        }
        timer = boostTicks;
        lives--;
        if(energyFloor < lives * 6553600) {
            energyFloor = lives * 6553600;
        }
    }

    /**
     * gear is the first level whose thresholdsA entry is at least speed, or else the last level.
     * Either bit of 0x30 counts timer down, and at zero targetSpeed resets and both bits clear.
     */
    public final void updateMotion() {
        gear = levelCount - 1;
        for(int i = 0; i < levelCount; i++) {
            if(speed <= thresholdsA[i]) {
                gear = i;
                break;
            }
        }
        if(hasFlag(48)) {
            timer--;
            if(timer <= 0) {
                targetSpeed = thresholdsA[levelCount - 2];
                flags &= ~0x30;
            }
        }
        accel = thresholdsB[gear];
        spread = gauges[gear];
    }

    /**
     * Any of the four low bits keeps the count running, and at zero all four clear together.
     */
    public final void updatePlayer() {
        if(hasFlag(15)) {
            lockTicks--;
            if(lockTicks <= 0) {
                flags &= ~0xf;
            }
        }
    }

    public final void updateAi() {
        if(hasFlag(15)) {
            lockTicks--;
            if(lockTicks <= 0) {
                flags &= ~0xf;
            }
        }
    }

    /**
     * Must run before updateMotion, setAnimation, useBoost or setPoints, which read the arrays allocated
     * here. Each difference is divided by maxCoord before scaling, so integer truncation happens
     * first.
     */
    public static void initTables(byte speedStat, byte accelStat, byte speedScale) {
        thresholdsA = new int[levelCount];
        thresholdsB = new int[levelCount];
        Player2.speedScale = speedScale;
        for(int i = 0; i < levelCount; i++) {
            int ratio = Fixed.ratio(baseA[i], 124);
            int diff = ratio - baseA[i];
            int diffScaled = diff / RaceGame.maxCoord;
            thresholdsA[i] = baseA[i] + speedStat*diffScaled;
            int ratio2 = Fixed.ratio(delays[i], 148);
            int diff2 = ratio2 - delays[i];
            int diff2Scaled = diff2 / RaceGame.maxCoord;
            thresholdsB[i] = delays[i] + accelStat*diff2Scaled;
        }
    }

    /**
     * True when any bit of the mask is set, so hasFlag(15) tests four bits at once.
     */
    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }
}
