public abstract class SpriteInfo {

    public byte slot = (byte) -1;
    public final Vec3 position = new Vec3();
    public final Vec3 velocity = new Vec3();
    public final Vec3 target = new Vec3();
    public int[] pathPoints;
    public byte kind;
    public byte flags;
    public int scaleX = 65536;
    public int scaleY = 65536;
    public int lastFrame = (-1);
    public int currentFrame = (-1);
    public int frameCount;
    public int frameIndex;
    public int tick;
    public boolean stopping;
    public boolean active;
    public boolean paused;

    public SpriteInfo(byte type) {
        kind = type;
    }

    public abstract void setPoints(Vec3[] pts);

    /**
     * Sets active as well as paused, and always returns false.
     */
    public boolean halt() {
        paused = true;
        active = true;
        return false;
    }

    public abstract void setFrame(int frame);

    public abstract void reset();

    public abstract void setMode(byte mode);

    /**
     * While stopping, z drops by 196608 (3.0 in 16.16) per call until it reaches the road point's
     * z. That clamp is what clears stopping. frameIndex wraps modulo totalRoadPoints.
     */
    public void updatePosition() {
        if (stopping) {
            position.z -= 196608;
            // never sink below the road point the entity is on
            int snapshot = RaceGame.instance.roadFrames[(frameIndex % RaceGame.totalRoadPoints)][0].z;
            if (position.z < snapshot) {
                position.z = snapshot;
                stopping = false;
            }
        }
    }

    public void resume() {
        paused = false;
    }

    /**
     * pathPoints is null afterwards, so callers must check before use.
     */
    public void deactivate() {
        active = false;
        paused = false;
        pathPoints = null;
    }
}
