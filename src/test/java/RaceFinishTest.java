/*
 * Races the first career race to the finish while polling race state, then checks the results and
 * the saved record against what was seen. The loop keeps the car at lane 7 and spends the boost
 * whenever the gauge is full. It also collects places, laps and item pickups. Afterwards,
 * raceProgress[0] and the track select's detail panel must agree with the finish time, place and
 * bonus.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** Job 6: the HUD during a career race, the lap count up to the finish, the results and the record in the menus. */
public class RaceFinishTest {
    @Test
    public void hudFollowsTheRaceThenResultsAndTheRecordShowTheFinish() throws Exception {
        RaceFlow.boot(false);
        RaceFlow.careerRace();
        int laps = RaceFlow.race("lapTotal");
        Set<Integer> places = new TreeSet<>();
        Set<Integer> lapsSeen = new TreeSet<>();
        boolean itemShown = false;
        int lastLap = 0;
        int minLives = 3;
        while (!(Boolean) Emu.get("RaceGame.instance.raceFinished")) {
            // steer is called once per 20 ms poll instead of through drive, so state can be read
            // between corrections. Lane 7 keeps the car left of the middle.
            RaceFlow.steer(7);
            int lives = RaceFlow.car("lives");
            if (lives == 3) {
                RaceFlow.keys(RaceFlow.UP);
            }
            minLives = Math.min(minLives, lives);
            places.add(RaceFlow.car("place"));
            int lap = RaceFlow.race("lapsDone");
            lapsSeen.add(lap);
            if (lap != lastLap) {
                // buttonTimers[4] is taken as the lap counter's blink timer, which must be running
                // at the first poll that sees a new lap.
                assertTrue("the lap count blinks", ((byte[]) Emu.get("RaceGame.instance.buttonTimers"))[4] > 0);
                lastLap = lap;
            }
            itemShown |= RaceFlow.car("item") != 0;
            // An assertion failure here also ends the loop, so it cannot spin forever if the
            // finish never comes.
            assertTrue(RaceFlow.race("raceTicks") < 2000);
            Thread.sleep(20);
        }
        // NaN fails both comparisons in steer, so it releases whichever direction is held.
        RaceFlow.steer(Double.NaN);
        int ticks = RaceFlow.race("raceTicks");
        int place = RaceFlow.car("place");
        int bonus = RaceFlow.race("bonusScore");
        // At the finish lapsDone reads one less than lapTotal. A 3-lap race ends showing 2, yet
        // lapsSeen holds 0, 1 and 2.
        assertEquals("every lap shown, the last one stepped back", laps - 1, RaceFlow.race("lapsDone"));
        assertEquals(laps, lapsSeen.size());
        assertTrue("places " + places, places.size() > 1);
        assertTrue("an item picked up", itemShown);
        assertTrue("the boost gauge filled and was spent", minLives < 3);
        Thread.sleep(1000);
        // raceTicks must stay frozen while the results show.
        assertEquals("the results keep the finish time", ticks, RaceFlow.race("raceTicks"));
        RaceFlow.keys(RaceFlow.FIRE);
        RaceFlow.until(5000, "the menus", () -> Emu.get("GameMain.scene") == null);
        int[] record = ((int[][]) Emu.get("RaceGame.raceProgress"))[0];
        // The first field is 3 for places 0 to 2 and 2 otherwise, followed by the time, the place
        // counted from 1 and the bonus. Only four fields are compared, so place 1 expects {3,
        // ticks, 2, bonus}.
        assertArrayEquals(new int[] {place <= 2 ? 3 : 2, ticks, place + 1, bonus}, java.util.Arrays.copyOf(record, 4));
        RaceFlow.toTrackSelect();
        // The track select may open on another track after the race, so Left returns to track 1
        // before its details are read.
        if (Emu.getInt("BaseCanvas.modeId") != 0) {
            RaceFlow.keys(RaceFlow.LEFT);
            RaceFlow.until(3000, "track 1", () -> Emu.getInt("BaseCanvas.modeId") == 0);
        }
        String detail = RaceFlow.text("detailPanel");
        // Detail rows read label, " : ", value, with the place counted from 1 and the time passed
        // through RaceGame.formatTime.
        assertTrue(detail, detail.contains(RaceFlow.string(7, 0) + " : " + (place + 1)));
        assertTrue(detail, detail.contains(RaceFlow.string(7, 3) + " : " + RaceFlow.time(ticks)));
    }
}
