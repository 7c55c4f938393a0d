/**
 * Objects chain into one static list. register prepends, so stopAll runs the newest first, and
 * nothing removes an entry.
 */
public abstract class Updatable {
    private static Updatable head;
    private Updatable next;

    public void setVolume(int volume) {
    }

    public void setLoopCount(int loopCount) {
    }

    public void play() {
    }

    public void stop() {
    }

    public static void register(Updatable updatable) {
        updatable.next = head;
        head = updatable;
    }

    public static void stopAll() {
        for (Updatable current = head; current != null; current = current.next) {
            current.stop();
        }
    }
}
