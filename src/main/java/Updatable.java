/**
 * Objects chain into one static list. register prepends, so updateAll runs the newest first, and
 * nothing removes an entry.
 */
public abstract class Updatable {
    private static Updatable head;
    private Updatable next;

    public void onInput(int code) {
    }

    public void onResize(int code) {
    }

    public void onPause() {
    }

    public void update() {
    }

    public static void register(Updatable updatable) {
        updatable.next = head;
        head = updatable;
    }

    public static void updateAll() {
        for (Updatable current = head; current != null; current = current.next) {
            current.update();
        }
    }
}
