/*
 * Wins the first career race with the win cheat and checks the record and unlocks it produced. It
 * then restarts the game to see them loaded again. Finally it drives the same track normally and
 * checks that the slower finish leaves the bests unchanged. Records are read from raceProgress and
 * carStates, and restartGame stops the emulator and starts it on the stored records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The record of progress after a career race: unlocks, best time, place and bonus, kept across starts. */
public class RaceProgressRulesTest {
    @Test
    public void aWinUnlocksAndSetsTheBestsWhichASlowerRaceKeepsAcrossRestarts() throws Exception {
        RaceFlow.boot(true);
        RaceFlow.careerRace();
        RaceFlow.keys(RaceFlow.POUND, RaceFlow.digit(2), RaceFlow.digit(7), RaceFlow.digit(5), RaceFlow.digit(0), RaceFlow.STAR);
        RaceFlow.until(3000, "the race won", () -> RaceFlow.finished());
        // The expected bonus field after the cheat win equals cellLevels[0], the first track's
        // level byte.
        int target = ((byte[]) Emu.get("MenuScreen.cellLevels"))[0];
        // The fields are cup state 3, time 1, place 1 counted from 1, the bonus target, and
        // challenge 1, as the assert message labels them.
        int[] won = {3, 1, 1, target, 1};
        assertArrayEquals("cup state, time, first place, the bonus target, challenge", won, ((int[][]) Emu.get("RaceGame.raceProgress"))[0]);
        assertEquals("the next track unlocked", 1, ((int[][]) Emu.get("RaceGame.raceProgress"))[1][0]);
        // carStates[2][3] at 1 is what the test takes as the next car unlocked.
        assertEquals("the next car unlocked", 1, ((byte[][]) Emu.get("RaceGame.carStates"))[2][3]);
        RaceFlow.keys(RaceFlow.FIRE);
        RaceFlow.until(5000, "the menus", () -> Emu.get("GameMain.scene") == null);
        // The results and unlock pages are passed and the track select is reached before the game
        // is stopped.
        RaceFlow.toTrackSelect();

        RaceFlow.restartGame();
        assertArrayEquals("saved and loaded again", won, ((int[][]) Emu.get("RaceGame.raceProgress"))[0]);
        assertEquals(1, ((int[][]) Emu.get("RaceGame.raceProgress"))[1][0]);
        assertEquals(1, ((byte[][]) Emu.get("RaceGame.carStates"))[2][3]);
        RaceFlow.keys(RaceFlow.FIRE);
        RaceFlow.until(5000, "the track select", () -> RaceFlow.on("cellContainer"));
        // The track select may open on the unlocked track, so Left is pressed, each time waiting
        // for modeId to change, until track 0 shows.
        while (Emu.getInt("BaseCanvas.modeId") != 0) {
            int track = Emu.getInt("BaseCanvas.modeId");
            RaceFlow.keys(RaceFlow.LEFT);
            RaceFlow.until(3000, "the track before", () -> Emu.getInt("BaseCanvas.modeId") != track);
        }
        RaceFlow.trackCarColour();
        RaceFlow.startRace();
        RaceFlow.drive(120000, 0, () -> RaceFlow.finished());
        // A normal finish takes more than 1 tick, so the stored time of 1 stays the best.
        assertTrue(RaceFlow.race("raceTicks") > 1);
        assertArrayEquals("a slower race keeps the bests", won, ((int[][]) Emu.get("RaceGame.raceProgress"))[0]);
        assertEquals("no new unlock pages", 0, pagesOfKind(0) + pagesOfKind(1));
    }

    static int pagesOfKind(int kind) throws Exception {
        // Only the first pageCount entries are counted, and each is masked to its low 8 bits, so
        // 256 counts as kind 0 just as 0 does.
        Object[] pages = (Object[]) Emu.get("MenuScreen.pageEntries");
        int n = 0;
        for (int i = 0; i < Emu.getInt("MenuScreen.pageCount"); i++) {
            n += (((Integer) pages[i]) & 0xff) == kind ? 1 : 0;
        }
        return n;
    }
}
