/*
 * Runs a quick race to its finish, polling every 50 ms, and checks how laps are counted. lapArmed
 * turns true only after the start line is crossed, and that crossing leaves lapsDone at 0. Each
 * later crossing raises lapsDone by one, and each lap must take over 100 ticks. The finish must
 * leave raceProgress[0] as it was before the race.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Lap counting: the start crossing only arms the count, each later crossing counts, the last one ends the race. */
public class RaceLapRulesTest {
    @Test
    public void startCrossingArmsThenEachCrossingCountsUntilTheLastEndsTheRace() throws Exception {
        RaceFlow.boot(false);
        // clone takes a snapshot, so a record changed in place would not still compare equal after
        // the race.
        int[] before = ((int[][]) Emu.get("RaceGame.raceProgress"))[0].clone();
        RaceFlow.keys(RaceFlow.LEFT, RaceFlow.FIRE);
        RaceFlow.until(5000, "the car select", () -> RaceFlow.on("mapPanel"));
        RaceFlow.keys(RaceFlow.FIRE);
        RaceFlow.until(5000, "the colour select", () -> RaceFlow.shows("redItem"));
        RaceFlow.keys(RaceFlow.FIRE);
        RaceFlow.loaded();
        assertFalse((Boolean) Emu.get("RaceGame.instance.lapArmed"));
        RaceFlow.keys(RaceFlow.digit(5));
        assertTrue("the start line crossed", RaceFlow.drive(10000, 0, () -> (Boolean) Emu.get("RaceGame.instance.lapArmed")));
        assertEquals("the start crossing is no lap", 0, RaceFlow.race("lapsDone"));
        int laps = RaceFlow.race("lapTotal");
        // lapTicks[i] holds raceTicks when lap i was counted. Index 0 is reused for the largest
        // tick seen, and the lap check never reads it.
        int[] lapTicks = new int[laps];
        int lap = 0;
        while (!RaceFlow.finished()) {
            RaceFlow.drive(50, 0, null);
            int done = RaceFlow.race("lapsDone");
            if (done != lap) {
                assertEquals("one lap at a time", lap + 1, done);
                lapTicks[done] = RaceFlow.race("raceTicks");
                lap = done;
            }
            lapTicks[0] = Math.max(lapTicks[0], RaceFlow.race("raceTicks"));
        }
        assertEquals("the last lap ends the race and is shown as the one before", laps - 1, RaceFlow.race("lapsDone"));
        for (int i = 1; i < laps; i++) {
            // Lap 1 must end after tick 100, and each later lap more than 100 ticks after the one
            // before; 520 then 980 passes.
            assertTrue("laps take time", lapTicks[i] > (i == 1 ? 100 : lapTicks[i - 1] + 100));
        }
        RaceFlow.until(10000, "every car rolled to a stop", () -> {
            boolean stopped = RaceFlow.car("speed") < 1000;
            for (Object c : RaceFlow.ai()) {
                // An AI car with state above 8 counts as done even while still moving; chase's
                // comment ties state 10 to dropping out behind.
                stopped &= RaceFlow.get(c, "state") > 8 || RaceFlow.get(c, "speed") < 1000;
            }
            return stopped;
        });
        assertArrayEquals("a quick race leaves the record alone", before, ((int[][]) Emu.get("RaceGame.raceProgress"))[0]);
    }
}
