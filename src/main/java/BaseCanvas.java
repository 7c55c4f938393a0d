/**
 * Holds input, frame pacing and pending-sound state in static fields that every instance shares,
 * and runs one frame for each update call. keyPressed and keyReleased turn key codes into bit
 * masks through keyToMask. keyMask keeps the latest press and heldMask keeps every key that is
 * still down. update calls the subclass's render, and while started is false it also plays any
 * queued sound, flushes graphics and sleeps out the frame.
 */
public abstract class BaseCanvas {
    public static int levelCount;
    public static int lastKey;
    public static int heldMask;
    public static int keyMask;
    public static int modeId;
    public static boolean paused = false;
    public static int volume;
    public static int soundId;
    public static int busyCount;
    public static boolean started;

    public void keyPressed(int code) {
        if(paused)
            return;
        lastKey = code;
        // Code 14 on an active screen sets started and drops all held keys instead of adding a
        // bit.
        if(code == 14 && isActive()) {
            started = true;
            keyMask = heldMask = 0;
        } else {
            keyMask = keyToMask(code);
            heldMask |= keyMask;
        }
    }

    public boolean isActive() {
        return true;
    }

    public void keyReleased(int code) {
        // lastKey is cleared before the paused check, so a release during a pause still clears it,
        // but heldMask keeps the key's bit.
        lastKey = 0;
        if(paused)
            return;
        int mask = keyToMask(code);
        heldMask &= ~mask;
    }

    public int keyToMask(int code) {
        // Each of bits 8, 2, 1, 4 and 16 has two codes. Any code not listed gives 0, which leaves
        // heldMask unchanged.
        switch(code) {
            case 3:
            case 17:
                return 8;

            case 5:
            case 19:
                return 2;

            case 6:
            case 16:
                return 1;

            case 7:
            case 20:
                return 4;

            case 9:
            case 18:
                return 16;

            case 12:
                return 512;
        }
        return 0;
    }

    private static int currentTime() {
        return (int) Platform.nowMillis();
    }

    public void reset() {
        started = true;
        keyMask = 0;
        lastKey = 0;
        heldMask = 0;
    }

    public void restart() {
        keyMask = 0;
        lastKey = 0;
        heldMask = 0;
        started = false;
        onStart();
    }

    public void onAnimationEnd(Sprite anim, int sequence, int data) {}

    public void onKey(int key) {}

    public boolean update() {
        int start = currentTime();
        render();
        if(!started) {
            playPendingSound();
            Platform.flushGraphics();
            // Pad each frame to about 71 ms
            int remaining = 71 - (currentTime() - start);
            // Example: a render taking 30 ms leaves a 41 ms sleep, and an overrun only yields.
            if(remaining > 0) {
                Platform.sleep(Math.min(71, remaining));
            } else {
                Platform.sleep(0);
            }
        }
        return busyCount != 0;
    }

    public void resume() {
        onShow();
    }

    public void onShow() {}

    public void onHide() {}

    public void clearCount() {
        busyCount = 0;
    }

    public void onInit() {}

    public abstract void render();

    public void onStart() {}

    private void playPendingSound() {
        // -1 means nothing is queued, and resetting it after playing makes each queued sound play
        // once.
        if(soundId != -1) {
            SoundManager.playSound(soundId);
            soundId = -1;
        }
    }

    public static void processBytes(byte buf[], boolean process) {
        if(process) {
            for(int i = 0; i < buf.length; i++)
                Sprite.acquire(buf[i]);
        } else {
            for(int i = 0; i < buf.length; i++)
                Sprite.release(buf[i]);
        }
    }

}
