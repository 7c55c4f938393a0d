/*
 * Calls mapKeyCode and RaceGame's handlers directly, without the emulator. BaseCanvas keeps its
 * input state in statics that every test shares, so the @Before step zeroes them before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** MIDP key codes to game codes (GameCanvas) and game codes to the race's key masks (RaceGame, BaseCanvas). */
public class KeyMappingTest {
    /**
     * MIDP joystick and fire codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * JUnit builds a new test instance per method, so each test gets a fresh RaceGame.
     */
    RaceGame race = new RaceGame();

    @Before
    public void clearInput() {
        // Otherwise a paused or started flag left by one test would swallow the next test's keys.
        BaseCanvas.paused = false;
        BaseCanvas.started = false;
        BaseCanvas.heldMask = BaseCanvas.keyMask = BaseCanvas.lastKey = BaseCanvas.busyCount = 0;
    }

    @Test
    public void midpCodesMapToGameCodes() {
        // Pairs of {MIDP code, game code}. Digits 48-57 give 1-10, * gives 11 and # gives 12. Soft
        // keys -6, -7 and -8 give 14, 15 and 13. 47, 58, -9 and 0 give -1.
        int[][] pairs = {{UP, 17}, {DOWN, 18}, {LEFT, 19}, {RIGHT, 20}, {FIRE, 16}, {-6, 14}, {-7, 15},
            {-8, 13}, {48, 1}, {53, 6}, {57, 10}, {42, 11}, {35, 12}, {47, -1}, {58, -1}, {-9, -1}, {0, -1}};
        for (int[] p : pairs) {
            assertEquals("code " + p[0], p[1], GameCanvas.mapKeyCode(p[0]));
        }
    }

    @Test
    public void joystickAndDigitKeysDriveTheSameMaskBits() {
        // Triples of {joystick code, digit, mask}: fire 1, left 2, right 4, up 8, down 16.
        int[][] triples = {{UP, '2', 8}, {LEFT, '4', 2}, {FIRE, '5', 1}, {RIGHT, '6', 4}, {DOWN, '8', 16}};
        for (int[] t : triples) {
            assertEquals("code " + t[0], t[2], race.keyToMask(GameCanvas.mapKeyCode(t[0])));
            assertEquals("digit " + (char) t[1], t[2], race.keyToMask(GameCanvas.mapKeyCode(t[1])));
        }
        assertEquals(512, race.keyToMask(GameCanvas.mapKeyCode('#')));
        // These keys set no mask bit.
        for (int code : new int[] {'1', '3', '0', '*', -6, -7}) {
            assertEquals("code " + code, 0, race.keyToMask(GameCanvas.mapKeyCode(code)));
        }
    }

    @Test
    public void heldMaskAccumulatesWhileKeyMaskKeepsTheLatestPress() {
        // Up (17), then fire (16): heldMask ORs 8 | 1 = 9. keyMask and lastKey hold only the
        // latest press.
        race.keyPressed(17);
        race.keyPressed(16);
        assertEquals(16, BaseCanvas.lastKey);
        assertEquals(1, BaseCanvas.keyMask);
        assertEquals(9, BaseCanvas.heldMask);
        // Releasing up clears bit 8 and lastKey, though fire is still held.
        race.keyReleased(17);
        assertEquals(1, BaseCanvas.heldMask);
        assertEquals(0, BaseCanvas.lastKey);
        // an unmapped key holds nothing
        race.keyPressed(-1);
        assertEquals(0, BaseCanvas.keyMask);
        assertEquals(1, BaseCanvas.heldMask);
    }

    @Test
    public void whilePausedPressesAreDroppedAndReleasesKeepTheHeldBit() {
        race.keyPressed(19);
        BaseCanvas.paused = true;
        race.keyPressed(20);
        race.keyReleased(19);
        // Left's bit survives its release while paused, and right's press was never added.
        assertEquals(2, BaseCanvas.heldMask);
        assertEquals(0, BaseCanvas.lastKey);
    }

    @Test
    public void softKeyStartsTheRaceAndMessagesOrFinishSwallowKeys() {
        race.keyPressed(17);
        // Game code 14, the left soft key, clears the up that is already held.
        race.keyPressed(14);
        assertTrue(BaseCanvas.started);
        assertEquals(0, BaseCanvas.heldMask | BaseCanvas.keyMask | BaseCanvas.lastKey);
        // a message on screen: only the action key closes it, and no key reaches the race
        race.hudLines = new String[] {"msg"};
        race.keyPressed(17);
        assertEquals("msg", race.hudLines[0]);
        // Game code 6 (digit 5).
        race.keyPressed(6);
        assertNull(race.hudLines);
        assertEquals(0, BaseCanvas.heldMask | BaseCanvas.keyMask | BaseCanvas.lastKey);
        // after the finish the action key only leaves the race
        race.raceFinished = true;
        // Fire (16) counts one in busyCount.
        race.keyPressed(16);
        assertEquals(1, BaseCanvas.busyCount);
        assertEquals(0, BaseCanvas.heldMask | BaseCanvas.keyMask | BaseCanvas.lastKey);
    }
}
