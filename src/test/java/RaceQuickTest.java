/*
 * Drives the game by key presses from the main menu into a quick race with the second car and the
 * third colour, then checks the chosen track, car and colour. Each key press is followed by
 * RaceFlow.until, which waits up to the given limit for a condition on the game state before the
 * next step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: quick race goes from the car and colour choices straight to a random unlocked track. */
public class RaceQuickTest {
    @Test
    public void quickRaceSkipsTheTrackSelectAndRacesAnUnlockedTrack() throws Exception {
        RaceFlow.boot(false);
        RaceFlow.keys(RaceFlow.LEFT);
        RaceFlow.until(3000, "Quick race focused",
                () -> Emu.get("GameMain.instance.mainMenu.focusItem") == Emu.get("GameMain.instance.continueItem"));
        RaceFlow.keys(RaceFlow.FIRE);
        RaceFlow.until(5000, "the car select", () -> RaceFlow.on("mapPanel"));
        // The quickRace flag is already set once the car select appears, before any car is picked.
        assertTrue("quick race", (Boolean) Emu.get("RaceGame.quickRace"));
        RaceFlow.keys(RaceFlow.RIGHT);
        // carIndex counts from 0, so one RIGHT from the first car gives 1, the second car.
        RaceFlow.until(3000, "car 2", () -> Emu.getInt("RaceGame.carIndex") == 1);
        RaceFlow.keys(RaceFlow.FIRE);
        RaceFlow.until(5000, "the colour select", () -> RaceFlow.shows("redItem"));
        // Two DOWNs from the first colour reach index 2, the value levelFlag is expected to hold
        // below.
        RaceFlow.keys(RaceFlow.DOWN, RaceFlow.DOWN, RaceFlow.FIRE);
        RaceFlow.startRace();
        int track = Emu.getInt("BaseCanvas.modeId");
        // The raceProgress row is chosen by modeId, and a nonzero column 0 marks that track as
        // unlocked.
        assertNotEquals("the chosen track is unlocked", 0, ((int[][]) Emu.get("RaceGame.raceProgress"))[track][0]);
        assertEquals(1, Emu.getInt("RaceGame.playerCar.slot"));
        assertEquals("blue, the third colour", 2, Emu.getInt("RaceGame.levelFlag"));
        RaceFlow.until(5000, "the car moving", () -> RaceFlow.car("speed") > 0);
    }
}
