/*
 * Plays one sound clip through MMAPI, from an in-memory byte array or, when that is null, from a
 * resource path. The MIME type is "audio/" plus a subtype picked by the type index. openPlayer
 * creates and prefetches a Player, or prefetches an existing one again, and play starts it with
 * retries. stop releases the player completely, so the next play builds a new one. The volume is
 * applied at every prefetch, and the loop count only when a player is created.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer extends Updatable implements PlayerListener {
    /**
     * Indexed by type; for example type 1 gives "audio/x-wav".
     */
    private static final String[] MIME_SUBTYPES = {
        "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"
    };
    private int type;
    private byte[] data;
    private String resourcePath;
    /**
     * 1 after a successful start and 0 after stop.
     */
    private int playing;
    private int volume;
    /**
     * Applied only when a new Player is created, so changing it affects the next rebuild and not a
     * live player.
     */
    private int loopCount;
    private Player player;

    public SoundPlayer(int type, byte[] data) {
        this.type = type;
        this.data = data;
        Updatable.register(this);
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    /**
     * The player is touched only when the level actually changes.
     */
    public void setVolume(int newVolume) {
        if (volume != newVolume) {
            volume = newVolume;
            if (player != null) {
                applyVolume();
            }
        }
    }

    /**
     * Starts playback with up to three tries. A failed start tears the player down, and the next
     * try rebuilds it after 2 s. playing becomes 1 only on success.
     */
    public void play() {
        int attempts = 0;
        int failed;
        do {
            openPlayer();
            // If the player cannot be created, play gives up at once without retrying.
            if (player == null) {
                return;
            }
            failed = 0;
            try {
                player.start();
            } catch (Exception e) {
                failed = 1;
            }
            if (failed != 0) {
                attempts++;
                stop();
                // Each failed start sleeps 2 s on the calling thread, including the third, so
                // three failures block for about 6 s.
                Platform.sleep(2000);
            }
        } while (failed != 0 && attempts < 3);
        if (failed != 0) {
            return;
        }
        playing = 1;
    }

    private void openPlayer() {
        // An existing player is prefetched again; if that fails it is closed and dropped, and no
        // player remains.
        if (player != null) {
            try {
                player.prefetch();
                applyVolume();
            } catch (Exception e) {
                player.close();
                player = null;
            }
            return;
        }
        InputStream stream;
        // The bytes are wrapped in a stream so that both sources go through the same createPlayer
        // call.
        if (data != null) {
            stream = new ByteArrayInputStream(data, 0, data.length);
        } else {
            stream = super.getClass().getResourceAsStream(resourcePath);
        }
        try {
            try {
                player = Manager.createPlayer(stream, new StringBuffer().append("audio/").append(MIME_SUBTYPES[type]).toString());
                // Realize and prefetch come before setLoopCount and the volume control, which need
                // a realized player.
                player.realize();
                player.prefetch();
                player.setLoopCount(loopCount);
                applyVolume();
            } catch (Exception e) {
                if (player != null) {
                    try {
                        player.close();
                    } catch (Exception e1) {}
                    player = null;
                }
            }
        } finally {
            // The source stream is closed whether or not the player was built.
            try {
                stream.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Each teardown step has its own try, so one failing call does not skip the rest and player is
     * always left null.
     */
    public void stop() {
        playing = 0;
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {}
        try {
            player.deallocate();
        } catch (Exception e) {}
        try {
            player.close();
        } catch (Exception e) {}
        player = null;
    }

    private void applyVolume() {
        // If the player has no VolumeControl, the level is silently not applied.
        VolumeControl control = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }

    public void playerUpdate(Player source, String event, Object eventData) {}
}
