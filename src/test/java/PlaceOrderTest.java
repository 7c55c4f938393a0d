/*
 * Checks the race ordering of Player2 cars. compareAhead ranks by segBehind first, and by
 * lateralPos only when segBehind ties. sortCarsByDistance must sort an inclusive index range of
 * runningCars ascending by that order, without touching anything outside it. Random small values
 * force ties on both keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** Race order: by road point (segBehind), then by lateralPos; the least advanced car first. */
public class PlaceOrderTest {
    static Player2 car(int segBehind, int lateralPos) {
        Player2 p = new Player2((byte) 2, (byte) 0);
        p.segBehind = segBehind;
        p.lateralPos = lateralPos;
        return p;
    }

    @Test
    public void compareAheadWeighsRoadPointBeforeLateralPos() {
        // A car further along the road ranks ahead even with a much smaller lateralPos: 5 beats 4
        // despite 0 against 900.
        assertTrue(car(5, 0).compareAhead(car(4, 900)) > 0);
        assertTrue(car(4, 900).compareAhead(car(5, 0)) < 0);
        assertTrue(car(5, 10).compareAhead(car(5, 3)) > 0);
        assertTrue(car(5, 3).compareAhead(car(5, 10)) < 0);
        assertEquals(0, car(5, 3).compareAhead(car(5, 3)));
    }

    @Test
    public void sortCarsByDistanceOrdersTheRunningCarsAscending() throws Exception {
        RaceGame race = new RaceGame();
        Field f = RaceGame.class.getDeclaredField("runningCars");
        f.setAccessible(true);
        Random rnd = new Random(7);
        // Arrays hold n + 1 cars, but only indexes 0 to n - 1 are sorted, so the last car tests
        // that the upper bound is inclusive and respected.
        for (int n = 1; n <= 7; n++) {
            for (int round = 0; round < 30; round++) {
                Player2[] cars = new Player2[n + 1];
                for (int i = 0; i < cars.length; i++) {
                    // few distinct values, so ties on both keys occur
                    cars[i] = car(rnd.nextInt(3), rnd.nextInt(3));
                }
                Player2 outside = cars[n];
                List<Player2> before = Arrays.asList(cars.clone());
                f.set(race, cars);
                race.sortCarsByDistance(0, n - 1);
                for (int i = 1; i < n; i++) {
                    assertTrue("n " + n + " round " + round, cars[i - 1].compareAhead(cars[i]) <= 0);
                }
                // a permutation of the running part only
                assertTrue(Arrays.asList(cars).containsAll(before));
                // Compared by identity: the car outside the range must stay in its slot.
                assertTrue(cars[n] == outside);
            }
        }
    }
}
