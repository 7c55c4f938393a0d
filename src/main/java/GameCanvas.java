/*
 * A MIDP canvas that runs a splash loop and then the game loop on its own thread, handing
 * lifecycle, key, paint and update calls to the current GameListener. startThread must be called
 * to begin, and when run returns the MIDlet is destroyed. Threads coordinate through shared static
 * flags. loopState ends the loop, and paused and resumed are set by hideNotify and showNotify and
 * polled by handlePause. repaintPending is a handshake between requestRepaintAndWait and paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance = null;
    /**
     * 0 while the game loop should keep running; requestExit sets 1, and gameLoop stops after its
     * current tick.
     */
    private static volatile int loopState;
    private static Thread gameThread;
    public static int screenWidth;
    public static int screenHeight;
    private boolean visible;
    /**
     * Set by showNotify; handlePause waits in 100 ms steps until this is true.
     */
    private volatile boolean resumed;
    private volatile boolean paused;
    /**
     * Receives every callback; gameLoop installs a MenuScreen as the first handler.
     */
    public static GameListener gameHandler;
    public static int splashFrames = 0;
    public static Image splashImage = null;
    public static boolean splashing = true;
    /**
     * Set only by requestRepaintAndWait and cleared by paint after onPaint, so repaints the system
     * starts on its own draw nothing.
     */
    private static volatile boolean repaintPending;

    public GameCanvas() {
        instance = this;
    }

    /**
     * loopState is reset before the thread starts so that an earlier requestExit does not end the
     * new loop at once.
     */
    public void startThread() {
        loopState = 0;
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void requestExit() {
        loopState = 1;
        Updatable.stopAll();
    }

    /**
     * Calls are ignored while loading or during the splash, so visibility changes there never
     * pause the game.
     */
    public void showNotify() {
        if (GameMain.showingLoading) {
            return;
        }
        if (splashing) {
            return;
        }
        visible = true;
        resumed = true;
    }

    public void hideNotify() {
        if (GameMain.showingLoading) {
            return;
        }
        if (splashing) {
            return;
        }
        // Sets paused and clears resumed; handlePause then calls onPause and blocks until
        // showNotify sets resumed.
        visible = false;
        paused = true;
        resumed = false;
        Updatable.stopAll();
    }

    public void run() {
        try {
            // Each pass requests a paint, and paint counts splashFrames, so the splash ends once
            // 10 splash frames have been drawn.
            while (splashing) {
                super.repaint();
                Thread.sleep(100);
                if (splashFrames >= 10) {
                    splashing = false;
                    splashImage = null;
                }
            }
            gameLoop();
        } catch (Exception ex) {
            ex.toString();
        }
        PlatformMIDlet.instance.notifyDestroyed();
    }

    private void gameLoop() {
        if (PlatformMIDlet.display.getCurrent() != this) {
            PlatformMIDlet.display.setCurrent(this);
        }
        screenWidth = super.getWidth();
        screenHeight = super.getHeight();
        Platform.initFonts();
        gameHandler = new MenuScreen();
        gameHandler.onStart();
        // An exception in a tick is printed and the loop goes on, so only loopState == 1 ends it.
        while (loopState != 1) {
            try {
                handlePause();
                gameHandler.onUpdate();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        gameHandler.onStop();
    }

    /**
     * onPause runs once, then the thread sleeps until resumed. The outer while checks paused
     * again, so a hide that arrives during the wait starts a new wait before onResume.
     */
    private void handlePause() {
        if (paused) {
            gameHandler.onPause();
            while (paused) {
                paused = false;
                do {
                    Platform.sleep(100);
                } while (!resumed);
            }
            gameHandler.onResume();
        }
    }

    public void keyPressed(int keyCode) {
        // Key code -8 is ignored here even though mapKeyCode maps it to 13.
        if (keyCode == -8) {
            return;
        }
        if (splashing) {
            return;
        }
        int gameKey = mapKeyCode(keyCode);
        gameHandler.onKeyPressed(gameKey);
    }

    public void keyReleased(int keyCode) {
        if (keyCode == -8) {
            return;
        }
        if (splashing) {
            return;
        }
        int gameKey = mapKeyCode(keyCode);
        gameHandler.onKeyReleased(gameKey);
    }

    /**
     * Maps platform key codes to game codes: -8..-1 become 13..20 (not in order), '#' becomes 12
     * and '*' becomes 11. Digits '0'..'9' become 1..10, for example '5' (53) gives 1 + 5 = 6, and
     * any other code gives -1.
     */
    public static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -8:
            return 13;
            case -7:
            return 15;
            case -6:
            return 14;
            case -5:
            return 16;
            case -4:
            return 20;
            case -3:
            return 19;
            case -2:
            return 18;
            case -1:
            return 17;
            case 35:
            return 12;
            case 42:
            return 11;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            return 1 + (keyCode - 48);
            default:
            return -1;
        }
    }

    public synchronized void paint(Graphics graphics) {
        // The splash image is loaded once and drawn on white, centred horizontally and vertically.
        if (splashing) {
            if (splashImage == null) {
                try {
                    splashImage = Image.createImage("/cmcc.png");
                } catch (Exception e1) {}
            }
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, super.getWidth(), super.getHeight());
            graphics.drawImage(splashImage, super.getWidth() >> 1, (super.getHeight() >> 1) - (splashImage.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            splashFrames++;
            return;
        }
        if (!repaintPending) {
            return;
        }
        Platform.graphics = graphics;
        Platform.painter.g = Platform.graphics;
        screenWidth = super.getWidth();
        screenHeight = super.getHeight();
        try {
            graphics = Platform.graphics;
            // Translating by the negated current offset puts the origin back at 0,0, so onPaint
            // draws in absolute canvas coordinates.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            gameHandler.onPaint();
        } catch (Exception e1) {}
        // Cleared even when onPaint throws, so requestRepaintAndWait never waits forever on a
        // failed paint.
        repaintPending = false;
    }

    /**
     * Blocks the caller until paint has run onPaint, polling every 10 ms after serviceRepaints.
     */
    public static void requestRepaintAndWait() {
        repaintPending = true;
        Canvas canvas = instance;
        canvas.repaint();
        canvas.serviceRepaints();
        while (repaintPending) {
            Platform.sleep(10);
        }
    }
}
