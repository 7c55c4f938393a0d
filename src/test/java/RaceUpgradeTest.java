/*
 * Wins a career race, then walks the upgrade screen that follows. A copy of carStates row 0 taken
 * before the race is the baseline: at each step exactly one stat row holds its baseline plus one,
 * and the row the point left is back at its baseline. After the upgrade is confirmed, the test
 * reads each page until cellContainer shows, collecting the page text. It then checks that text,
 * the track select position and the progress of the next track.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 7: after a won career race, the upgrade point moves between the stat rows, then the unlock and achievement pages. */
public class RaceUpgradeTest {
    @Test
    public void upgradePointMovesBetweenRowsThenPagesLeadToTheNextTrack() throws Exception {
        RaceFlow.boot(true);
        RaceFlow.careerRace();
        // Cloned because row 0 is the game's live array and changes during the upgrade, so an
        // uncloned reference could not serve as a baseline.
        byte[] before = ((byte[][]) Emu.get("RaceGame.carStates"))[0].clone();
        // The only wait after this key sequence is for raceFinished, so the test relies on these
        // keys to end the race as won.
        RaceFlow.keys(RaceFlow.POUND, RaceFlow.digit(2), RaceFlow.digit(7), RaceFlow.digit(5), RaceFlow.digit(0), RaceFlow.STAR);
        RaceFlow.until(3000, "the race won", () -> (Boolean) Emu.get("RaceGame.instance.raceFinished"));
        RaceFlow.keys(RaceFlow.FIRE);
        RaceFlow.until(5000, "the upgrade screen", () -> RaceFlow.on("mapPanel") && (Boolean) Emu.get("GameMain.instance.inEditMode"));
        // Kept uncloned so that the later wait conditions read the game's current values.
        byte[] car = ((byte[][]) Emu.get("RaceGame.carStates"))[0];
        assertArrayEquals("the new point starts on the first row", new byte[] {(byte) (before[0] + 1), before[1], before[2], before[3]}, car);
        RaceFlow.keys(RaceFlow.DOWN);
        RaceFlow.until(3000, "the point on the second row", () -> car[1] == before[1] + 1);
        assertEquals(before[0], car[0]);
        RaceFlow.keys(RaceFlow.DOWN);
        RaceFlow.until(3000, "the point on the third row", () -> car[2] == before[2] + 1);
        assertEquals(before[1], car[1]);
        RaceFlow.keys(RaceFlow.UP);
        RaceFlow.until(3000, "the point back on the second row", () -> car[1] == before[1] + 1);
        assertEquals(before[2], car[2]);
        RaceFlow.keys(RaceFlow.FIRE);
        List<String> pages = new ArrayList<>();
        // Capped at 20 passes so that a page sequence which never reaches cellContainer ends the
        // loop instead of running forever.
        for (int i = 0; i < 20 && !RaceFlow.on("cellContainer"); i++) {
            RaceFlow.until(3000, "a page", () -> RaceFlow.on("tempContainer") || RaceFlow.on("cellContainer"));
            if (RaceFlow.on("tempContainer")) {
                pages.add(RaceFlow.text("tempContainer"));
                // The cursor is read before FIRE, so the wait only passes once the game has moved
                // to a later page, and no page is recorded twice.
                int cursor = Emu.getInt("MenuScreen.pageCursor");
                RaceFlow.keys(RaceFlow.FIRE);
                RaceFlow.until(3000, "the next page", () -> Emu.getInt("MenuScreen.pageCursor") > cursor);
            }
        }
        String all = String.join("\n", pages);
        assertTrue(all, all.contains(RaceFlow.string(4, 2) + " " + RaceFlow.string(1, 2)));
        assertTrue(all, all.contains(RaceFlow.string(4, 1)));
        assertTrue(all, all.contains(RaceFlow.string(4, 3) + " " + RaceFlow.string(13, 0)));
        // Track 1 is the one after the first, and the track select now rests on it.
        assertEquals("the track select moved on to the unlocked track", 1, Emu.getInt("BaseCanvas.modeId"));
        assertEquals(1, ((int[][]) Emu.get("RaceGame.raceProgress"))[1][0]);
        assertEquals(1, ((byte[][]) Emu.get("RaceGame.carStates"))[2][3]);
    }
}
