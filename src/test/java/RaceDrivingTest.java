/*
 * Plays the first career race with the keys and checks each control by reading the player car's
 * fields back. The race holds until 5 is pressed, and the countdown keeps the car at rest while
 * the intro plays. Acceleration, steering, braking, boost, the speed pad and the kerb are then
 * each reached through RaceFlow.drive. Its stop callback ends the wait as soon as the expected
 * state shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: intro and countdown, then accelerating, steering, braking, boosting, pads, and the kerb. */
public class RaceDrivingTest {
    @Test
    public void playerDrivesWithTheKeysAndHitsTheKerb() throws Exception {
        RaceFlow.boot(false);
        RaceFlow.careerChoices();
        // raceTicks is read before and after half a second; equal values show that the race waits
        // for the 5 key.
        int held = RaceFlow.race("raceTicks");
        Thread.sleep(500);
        assertEquals("held on Press 5 to start", held, RaceFlow.race("raceTicks"));
        RaceFlow.keys(RaceFlow.digit(5));
        // loaded() treats non-null hudLines as the waiting screen, so null here shows that screen
        // was left as soon as 5 was pressed.
        assertNull(Emu.get("RaceGame.instance.hudLines"));
        boolean intro = false;
        // raceTicks stays negative while the countdown runs. speed is re-read at the end of each
        // pass, so the first check sees 0 and each later one sees the value from the pass before.
        for (int speed = 0; RaceFlow.race("raceTicks") < 0; speed = RaceFlow.car("speed")) {
            assertEquals("standing during the countdown", 0, speed);
            // The intro only has to be seen once, so its visibility is OR-ed across polls.
            intro |= (Boolean) Emu.get("RaceGame.instance.introAnim.visible");
            Thread.sleep(10);
        }
        assertTrue("the intro played", intro);
        RaceFlow.until(5000, "the car off the line", () -> RaceFlow.car("speed") > 0);
        // targetSpeed right after the start is taken as top speed, and the braking and boost
        // checks measure against it.
        int top = RaceFlow.car("targetSpeed");
        RaceFlow.drive(3000, 0, () -> RaceFlow.car("speed") >= top);

        RaceFlow.hold(RaceFlow.LEFT, 150);
        // Either steer or turnRate may carry the turn, so a matching sign on either one passes.
        assertTrue("steering left", RaceFlow.car("steer") < 0 || RaceFlow.car("turnRate") < 0);
        RaceFlow.hold(RaceFlow.RIGHT, 300);
        assertTrue("steering right", RaceFlow.car("steer") > 0 || RaceFlow.car("turnRate") > 0);

        Emu.press(RaceFlow.DOWN);
        // drive keeps steering while Down is held and stops once speed falls under three quarters
        // of top. For example, top 40000 gives a bound of 30000.
        RaceFlow.drive(2000, 0, () -> RaceFlow.car("speed") < top * 3 / 4);
        Emu.release(RaceFlow.DOWN);
        int braked = RaceFlow.car("speed");
        assertTrue("braking", braked < top * 3 / 4);
        // Recovery only has to close half the gap. With braked 30000 and top 40000, speed must
        // pass 35000.
        assertTrue("accelerating again", RaceFlow.drive(3000, 0, () -> RaceFlow.car("speed") > braked + (top - braked) / 2));

        // lives counts the boost gauge here: the wait is for it to reach 3, and Up spends one.
        assertTrue("the boost gauge full", RaceFlow.drive(15000, 0, () -> RaceFlow.car("lives") == 3));
        RaceFlow.keys(RaceFlow.UP);
        assertEquals("a boost spent", 2, RaceFlow.car("lives"));
        // Bit 0x1000 of flags, together with a targetSpeed above top, is what the test takes as
        // boost being active.
        assertTrue((RaceFlow.car("flags") & 0x1000) != 0);
        assertTrue(RaceFlow.car("targetSpeed") > top);
        assertTrue("faster than top speed", RaceFlow.drive(3000, 0, () -> RaceFlow.car("speed") > top));

        // speedPadCount rises once the car passes a pad, and up to 20 seconds are allowed to reach
        // one while steering at lane 0.
        assertTrue("over the speed pad", RaceFlow.drive(20000, 0, () -> RaceFlow.race("speedPadCount") > 0));
        assertTrue("the pad pushes the car", (RaceFlow.car("flags") & 0x10) != 0);

        assertFalse((Boolean) Emu.get("RaceGame.instance.hitWall"));
        // Right is held with no steering correction until hitWall turns true. Then bit 4 of flags
        // is expected, the bit the items test reads as a hit reaction.
        Emu.press(RaceFlow.RIGHT);
        RaceFlow.until(5000, "the kerb", () -> (Boolean) Emu.get("RaceGame.instance.hitWall"));
        Emu.release(RaceFlow.RIGHT);
        assertTrue("the crash reaction", (RaceFlow.car("flags") & 4) != 0);
    }
}
