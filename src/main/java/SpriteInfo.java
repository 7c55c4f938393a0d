public abstract class SpriteInfo {

    public byte slot = (byte) -1;
    public final Vec3 position = new Vec3();
    public final Vec3 viewPos = new Vec3();
    public final Vec3 target = new Vec3();
    public int[] pathPoints;
    public byte renderType;
    public byte kind;
    public int radius = 65536;
    public int collisionRadius = 65536;
    public int groupIndex = (-1);
    public int slotIndex = (-1);
    public int segBehind;
    public int segment;
    public int segAhead;
    public boolean stopping;
    public boolean active;
    public boolean alive;

    public SpriteInfo(byte type) {
        renderType = type;
    }

    public abstract void setPoints(Vec3[] pts);

    /**
     * Sets active as well as alive, and always returns false.
     */
    public boolean halt() {
        alive = true;
        active = true;
        return false;
    }

    public abstract void setDepth(int frame);

    public abstract void update();

    public abstract void setAnimation(byte mode);

    /**
     * While stopping, z drops by 196608 (3.0 in 16.16) per call until it reaches the road point's
     * z. That clamp is what clears stopping. segment wraps modulo totalRoadPoints.
     */
    public void updatePosition() {
        if (stopping) {
            position.z -= 196608;
            // never sink below the road point the entity is on
            int snapshot = RaceGame.instance.roadFrames[(segment % RaceGame.totalRoadPoints)][0].z;
            if (position.z < snapshot) {
                position.z = snapshot;
                stopping = false;
            }
        }
    }

    public void resume() {
        alive = false;
    }

    /**
     * pathPoints is null afterwards, so callers must check before use.
     */
    public void deactivate() {
        active = false;
        alive = false;
        pathPoints = null;
    }
}
