/**
 * Base game listener whose callbacks are all empty; GameCanvas calls them for each event.
 */
public class GameListener {
    public void onStart() {}

    public void onStop() {}

    public void onPause() {}

    public void onResume() {}

    public void onKeyPressed(int key) {}

    public void onKeyReleased(int key) {}

    public void onPaint() {}

    public void onUpdate() {}
}
