/*
 * Drives the menus with cheats on and reads game state back to check two key sequences. One gives
 * quick race a track list whose first rows are tracks 1 and 2. The other ends a running race with
 * the player first. Each key press waits with RaceFlow.until for the screen or flag it needs
 * before the next keys are sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: with cheats on, #2828* in the menus gives quick race a track list and #2750* wins the race. */
public class RaceCheatsTest {
    @Test
    public void trackListCheatThenWinCheat() throws Exception {
        RaceFlow.boot(true);
        // The flag starts false, so the later wait proves that the typed sequence set it.
        assertFalse((Boolean) Emu.get("MenuScreen.trackListCheat"));
        RaceFlow.keys(RaceFlow.POUND, RaceFlow.digit(2), RaceFlow.digit(8), RaceFlow.digit(2), RaceFlow.digit(8), RaceFlow.STAR);
        RaceFlow.until(3000, "the track list cheat", () -> (Boolean) Emu.get("MenuScreen.trackListCheat"));
        // Left then Fire enters quick race, the same keys the lap rules test uses. It opens on the
        // car select, not on the track grid that careerChoices waits for.
        RaceFlow.keys(RaceFlow.LEFT, RaceFlow.FIRE);
        RaceFlow.until(5000, "the car select", () -> RaceFlow.on("mapPanel"));
        RaceFlow.keys(RaceFlow.FIRE);
        RaceFlow.until(5000, "the colour select", () -> RaceFlow.shows("redItem"));
        RaceFlow.keys(RaceFlow.FIRE);
        RaceFlow.until(5000, "the track list", () -> RaceFlow.on("pageListContainer"));
        // The list text joins rows with spaces, so this expects the label from string table 7
        // index 1 with 1, then the same label with 2, in that order.
        assertTrue(RaceFlow.text("pageListContainer").startsWith(RaceFlow.string(7, 1) + " 1 " + RaceFlow.string(7, 1) + " 2"));
        RaceFlow.keys(RaceFlow.DOWN, RaceFlow.FIRE);
        RaceFlow.startRace();
        // Down picked modeId 1, the second track. raceProgress[1][0] still 0 shows it is locked in
        // career, so only the cheat list made it reachable.
        assertEquals("track 2, locked in career", 1, Emu.getInt("BaseCanvas.modeId"));
        assertEquals(0, ((int[][]) Emu.get("RaceGame.raceProgress"))[1][0]);
        RaceFlow.until(5000, "the car moving", () -> RaceFlow.car("speed") > 0);
        assertFalse((Boolean) Emu.get("RaceGame.instance.raceFinished"));
        // The win cheat is typed only after the car is moving and the race is confirmed
        // unfinished, so the finish comes from the cheat. Place 0 is first.
        RaceFlow.keys(RaceFlow.POUND, RaceFlow.digit(2), RaceFlow.digit(7), RaceFlow.digit(5), RaceFlow.digit(0), RaceFlow.STAR);
        RaceFlow.until(3000, "the race won", () -> (Boolean) Emu.get("RaceGame.instance.raceFinished"));
        assertEquals(0, RaceFlow.car("place"));
    }
}
