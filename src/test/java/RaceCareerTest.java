/*
 * Walks a career start from the main menu through the track select, the car select and the colour
 * select to the loaded race, with key presses and waits. It checks that locked choices can't be
 * taken and that the screens show the game's own data: target times, car stats and loading hints.
 * Each step waits for the expected screen or index before the next key, because the menus react
 * asynchronously.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: career play from the main menu through the track, car and colour choices to the race. */
public class RaceCareerTest {
    @Test
    public void careerChoosesAnUnlockedTrackCarAndColourThenLoadsTheRace() throws Exception {
        RaceFlow.boot(false);
        RaceFlow.keys(RaceFlow.FIRE);
        RaceFlow.until(5000, "the track select", () -> RaceFlow.on("cellContainer"));
        int[][] progress = (int[][]) Emu.get("RaceGame.raceProgress");
        short[] targets = (short[]) Emu.get("MenuScreen.targetTimes");
        // The detail panel shows string 7,2 and the first track's target time formatted by
        // RaceFlow.time.
        assertTrue(RaceFlow.text("detailPanel").contains(RaceFlow.string(7, 2) + " : " + RaceFlow.time(targets[0])));
        RaceFlow.keys(RaceFlow.RIGHT);
        RaceFlow.until(3000, "track 2", () -> Emu.getInt("BaseCanvas.modeId") == 1);
        // A zero first entry in a track's progress row marks it locked.
        assertEquals("track 2 starts locked", 0, progress[1][0]);
        RaceFlow.until(3000, "track 2's details", () -> RaceFlow.text("detailPanel").contains(RaceFlow.time(targets[1])));
        RaceFlow.keys(RaceFlow.FIRE);
        // Gives a wrongly accepted FIRE time to change the screen before the check.
        Thread.sleep(500);
        assertTrue("a locked track can't be chosen", RaceFlow.on("cellContainer"));
        RaceFlow.keys(RaceFlow.LEFT);
        RaceFlow.until(3000, "track 1", () -> Emu.getInt("BaseCanvas.modeId") == 0);
        RaceFlow.keys(RaceFlow.FIRE);
        RaceFlow.until(5000, "the car select", () -> RaceFlow.on("mapPanel"));
        byte[][] cars = (byte[][]) Emu.get("RaceGame.carStates");
        // The shown cell count of each stat row must equal the car's byte in carStates.
        assertEquals(cars[0][0], statRow("cellItemA"));
        RaceFlow.keys(RaceFlow.RIGHT);
        RaceFlow.until(3000, "car 2", () -> Emu.getInt("RaceGame.carIndex") == 1);
        assertEquals(cars[1][0], statRow("cellItemA"));
        assertEquals(cars[1][1], statRow("cellItemB"));
        assertEquals(cars[1][2], statRow("cellItemC"));
        RaceFlow.keys(RaceFlow.RIGHT);
        RaceFlow.until(3000, "car 3", () -> Emu.getInt("RaceGame.carIndex") == 2);
        assertEquals("car 3 starts locked", 0, cars[2][3]);
        RaceFlow.keys(RaceFlow.FIRE);
        Thread.sleep(500);
        assertTrue("a locked car can't be chosen", RaceFlow.on("mapPanel"));
        RaceFlow.keys(RaceFlow.LEFT);
        RaceFlow.until(3000, "car 2 again", () -> Emu.getInt("RaceGame.carIndex") == 1);
        RaceFlow.keys(RaceFlow.FIRE);
        RaceFlow.until(5000, "the colour select", () -> RaceFlow.shows("redItem"));
        // DOWN moves to the second colour, which shows up as levelFlag 1 below.
        RaceFlow.keys(RaceFlow.DOWN, RaceFlow.FIRE);
        RaceFlow.until(5000, "the loading screen", () -> Emu.getInt("GameMain.instance.state") >= 6);
        String loading = String.join(" ", (String[]) Emu.get("MenuScreen.pageLines"));
        String[] hints = ((String[][]) Emu.get("GameMain.strings"))[((byte[]) Emu.get("Palette.stringIndexes"))[0]];
        assertTrue(loading, loading.startsWith(RaceFlow.string(5, 0)));
        // Only the first ten characters of each hint are compared, or the whole hint if it is
        // shorter, since the loading page may wrap or cut hints.
        assertTrue(loading, java.util.Arrays.stream(hints).anyMatch(h -> loading.contains(h.substring(0, Math.min(10, h.length())))));
        RaceFlow.startRace();
        assertEquals(0, Emu.getInt("BaseCanvas.modeId"));
        assertEquals(1, Emu.getInt("RaceGame.playerCar.slot"));
        assertEquals("green, the second colour", 1, Emu.getInt("RaceGame.levelFlag"));
    }

    /** The number of cells a stat row of the car select shows. */
    static int statRow(String row) throws Exception {
        // The row's index comes from the game's field of that name; the item's payload is a sprite
        // whose current sequence is the number of cells shown.
        Object item = ((java.util.Vector<?>) Emu.get("GameMain.instance.mapPanel.items")).get(Emu.getInt("GameMain.instance." + row));
        Object sprite = Emu.field(item.getClass(), "payload").get(item);
        return (Integer) sprite.getClass().getMethod("getSequence").invoke(sprite);
    }
}
