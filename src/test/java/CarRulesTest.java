/*
 * Checks Player2's speed and boost rules. Tables come from the car stat bytes, and the gear is
 * picked from the current speed. Boost energy, counted in 16.16 units of 100, is spent, drained,
 * refilled and turned into lives.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Player2's speed tables from the car stats, gear choice, and the boost (energy units and lives). */
public class CarRulesTest {
    /**
     * 100 in 16.16 fixed point (100 * 65536); each unit of energy matches one life.
     */
    static final int UNIT = 6553600;
    static final int TOP = Player2.levelCount - 1;

    Player2 car = new Player2((byte) 1, (byte) 0);

    @Before
    public void statTables() {
        // the highest stat byte of the cars, as loadLevelData finds it
        RaceGame.maxCoord = 4;
        // Stat bytes of 4, equal to maxCoord, make the tables as fast as they get.
        Player2.initTables((byte) 4, (byte) 4, (byte) 0);
    }

    @Test
    public void carStatsRaiseTopSpeedsUpTo24AndAccelUpTo48Percent() {
        // Zero stat bytes leave both tables equal to their bases, and the third byte becomes
        // speedScale.
        Player2.initTables((byte) 0, (byte) 0, (byte) 3);
        assertArrayEquals(Player2.baseA, Player2.thresholdsA);
        assertArrayEquals(Player2.delays, Player2.thresholdsB);
        assertEquals(3, Player2.speedScale);
        Player2.initTables((byte) 4, (byte) 4, (byte) 0);
        for (int i = 0; i <= TOP; i++) {
            // A tolerance of 4 allows for rounding in the scaled tables.
            assertEquals(Player2.baseA[i] * 1.24, Player2.thresholdsA[i], 4);
            assertEquals(Player2.delays[i] * 1.48, Player2.thresholdsB[i], 4);
        }
    }

    @Test
    public void gearIsTheFirstLevelWhoseTopSpeedIsNotBelowTheSpeed() {
        // Each pair is a speed and its expected gear: a speed equal to a top speed stays in that
        // gear, one more moves up, and anything past the last clamps to TOP.
        int[][] speedGear = {{0, 0}, {Player2.thresholdsA[1], 1}, {Player2.thresholdsA[1] + 1, 2},
            {Player2.thresholdsA[TOP] + 1000, TOP}};
        for (int[] sg : speedGear) {
            car.speed = sg[0];
            car.updateMotion();
            assertEquals("speed " + sg[0], sg[1], car.gear);
            assertEquals(Player2.thresholdsB[sg[1]], car.accel);
            assertEquals(Player2.gauges[sg[1]], car.spread);
        }
    }

    @Test
    public void boostTimerRestoresTheNormalTopSpeedAtZero() {
        // 0x1010 sets both boost bits; the second tick takes the timer to zero, clears 0x10 and
        // restores the top speed.
        car.flags = 0x1010;
        car.timer = 2;
        car.targetSpeed = 1;
        car.updateMotion();
        assertEquals(1, car.timer);
        assertEquals(1, car.targetSpeed);
        car.updateMotion();
        assertEquals(Player2.thresholdsA[TOP - 1], car.targetSpeed);
        assertEquals(0x1000, car.flags);
    }

    @Test
    public void boostSpendsOneUnitThenEnergyRefillsIntoLives() {
        car.energy = 3 * UNIT;
        car.lives = 3;
        car.useBoost();
        assertEquals(2, car.lives);
        assertEquals(2 * UNIT, car.energyFloor);
        assertEquals(0x1010, car.flags & 0x1010);
        assertEquals(Player2.boostTicks, car.timer);
        // boostPercent of the normal top speed, capped at the boost speed
        assertEquals(Player2.baseA[TOP], car.targetSpeed);
        // the drain lasts as long as the boost timer and leaves lives alone
        int ticks = 0;
        while (car.hasFlag(0x1000) && ticks < 1000) {
            car.updateBoost();
            ticks++;
            assertTrue(car.lives == 2);
        }
        // The drain flag clears one tick after the boost timer runs out.
        assertEquals(Player2.boostTicks + 1, ticks);
        int drained = car.energy;
        assertTrue(drained < 2 * UNIT);
        car.updateBoost();
        assertEquals(drained + Player2.refillRate, car.energy);
        assertEquals(2, car.lives);
    }

    @Test
    public void floorIsOneUnitBelowButNotUnderTheLivesLeft() {
        car.energy = 15000000;
        car.lives = 2;
        car.useBoost();
        // With 2 lives one goes, so a floor of 1 UNIT is below 15000000 - 6553600 = 8446400, which
        // wins. With 3 lives, 2 UNIT = 13107200 is higher and becomes the floor.
        assertEquals(15000000 - UNIT, car.energyFloor);
        car.energy = 15000000;
        car.lives = 3;
        car.useBoost();
        assertEquals(2 * UNIT, car.energyFloor);
    }

    @Test
    public void energyRefillsOnlyWithoutLockAndNotPastThreeUnits() {
        car.energy = 2 * UNIT - 1;
        car.lives = 1;
        car.updateBoost();
        assertEquals(2 * UNIT - 1 + Player2.refillRate, car.energy);
        // The refill carries energy to at least 2 UNIT, so lives rise from 1 to 2.
        assertEquals(2, car.lives);
        // Flag 4 blocks the refill, so energy stays put.
        car.flags = 4;
        car.updateBoost();
        assertEquals(2 * UNIT - 1 + Player2.refillRate, car.energy);
        car.flags = 0;
        car.energy = 3 * UNIT;
        car.lives = 2;
        car.updateBoost();
        // Energy already at 3 units is not raised, but lives still catch up to 3.
        assertEquals(3 * UNIT, car.energy);
        assertEquals(3, car.lives);
    }
}
