import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Job 4: AI cars start from their start points, follow the road under Script, overtake and use
 * items; on the way cars collide with each other (job 3).
 */
public class RaceAiTest {
    @Test
    public void aiCarsFollowTheRoadOvertakeAndUseItems() throws Exception {
        RaceFlow.boot(true);
        RaceFlow.keys(RaceFlow.POUND, RaceFlow.digit(2), RaceFlow.digit(8), RaceFlow.digit(2), RaceFlow.digit(8), RaceFlow.STAR);
        RaceFlow.until(3000, "the track list cheat", () -> (Boolean) Emu.get("MenuScreen.trackListCheat"));
        quickRaceOnTheOval();
        Object[] ai = RaceFlow.ai();
        int[] start = RaceFlow.vec(Emu.get("RaceGame.trackStart"));
        int[] dir = RaceFlow.vec(Emu.get("RaceGame.trackStartDir"));
        for (int seat = 1; seat <= ai.length; seat++) {
            // Script.startTurn: 13 + 4 * seat along the start line's direction, 3 to alternate sides
            int[] p = RaceFlow.vec(Emu.field(ai[seat - 1].getClass(), "position").get(ai[seat - 1]));
            double dx = (p[0] - start[0]) / 65536.0, dy = (p[1] - start[1]) / 65536.0, ux = dir[0] / 65536.0, uy = dir[1] / 65536.0;
            assertEquals(13 + 4 * seat, dx * ux + dy * uy, 0.2);
            assertEquals(seat % 2 == 1 ? 3 : -3, dx * -uy + dy * ux, 0.2);
        }
        RaceFlow.keys(RaceFlow.digit(5));

        Set<String> states = new HashSet<>();
        Set<String> overtakes = new HashSet<>();
        int used = 0;
        int bumps = 0;
        int[] firstSeg = new int[ai.length];
        for (int races = 1; used == 0 && races <= 6; races++) {
            if (races > 1) {
                // Script rolls for an item only now and then: race again
                for (int i = 0; i < 20 && !RaceFlow.on("mainMenu"); i++) {
                    RaceFlow.keys(RaceFlow.FIRE);
                    Thread.sleep(200);
                }
                quickRaceOnTheOval();
                ai = RaceFlow.ai();
                RaceFlow.keys(RaceFlow.digit(5));
            }
            int[] lastItem = new int[ai.length];
            java.util.Arrays.fill(firstSeg, 0);
            Object[] cars = new Object[ai.length + 1];
            System.arraycopy(ai, 0, cars, 0, ai.length);
            cars[ai.length] = Emu.get("RaceGame.playerCar");
            long[][] order = null;
            double cull = Emu.getInt("RaceGame.cullRadius") / 65536.0;
            while (!RaceFlow.finished()) {
                RaceFlow.chase(100, () -> false);
                long[][] now = new long[cars.length][];
                for (int i = 0; i < cars.length; i++) {
                    int state = i < ai.length ? RaceFlow.get(cars[i], "state") : 0;
                    // ordered as Player2.compareAhead orders them: road point, then the distance past it
                    now[i] = new long[] {state, ((long) RaceFlow.get(cars[i], "segBehind") << 32) + RaceFlow.get(cars[i], "lateralPos")};
                    // only RaceGame.collideCars sets flag 2, for the few ticks a bump lasts
                    bumps += RaceFlow.get(cars[i], "flags") & 2;
                }
                for (int i = 0; i < ai.length; i++) {
                    states.add(i + ":" + now[i][0]);
                    int item = RaceFlow.get(ai[i], "item");
                    if (lastItem[i] != 0 && item == 0) {
                        used++;
                    }
                    lastItem[i] = item;
                    if (firstSeg[i] == 0) {
                        firstSeg[i] = RaceFlow.get(ai[i], "segBehind");
                    }
                    if (now[i][0] <= 8 && inWindow(ai[i])) {
                        double across = RaceFlow.across(ai[i])[0];
                        assertTrue("on the road: " + across, !inWindow(ai[i]) || Math.abs(across) < cull + 4);
                    }
                    for (int k = 0; order != null && k < cars.length; k++) {
                        if (k != i && now[i][0] <= 8 && now[k][0] <= 8 && order[i][0] <= 8 && order[k][0] <= 8
                                && order[i][1] < order[k][1] && now[i][1] > now[k][1]) {
                            overtakes.add(i + ">" + k);
                        }
                    }
                }
                order = now;
            }
        }
        for (int i = 0; i < ai.length; i++) {
            assertTrue("car " + i + " drove on: " + states, RaceFlow.get(ai[i], "segBehind") > firstSeg[i] + 20);
            assertTrue("Script moved car " + i + " through its states: " + states, states.contains(i + ":5") || states.contains(i + ":3"));
        }
        assertTrue(states.toString(), states.stream().anyMatch(s -> s.endsWith(":2")));
        assertTrue("overtakes " + overtakes, !overtakes.isEmpty());
        assertTrue("AI items used", used > 0);
        assertTrue("cars collided with each other (job 3)", bumps > 0);
    }

    /** Main menu: Quick race, the first car, blue (levelFlag 2), then the three-lap night oval from the track list. */
    static void quickRaceOnTheOval() throws Exception {
        // Fire again if a page shown over the main menu took the first one
        for (int k = 0; k < 4 && !RaceFlow.on("mapPanel"); k++) {
            for (int i = 0; i < 9 && Emu.get("GameMain.instance.mainMenu.focusItem") != Emu.get("GameMain.instance.continueItem"); i++) {
                RaceFlow.keys(RaceFlow.LEFT);
            }
            RaceFlow.keys(RaceFlow.FIRE);
            Emu.waitFor(2500, () -> RaceFlow.on("mapPanel"));
        }
        RaceFlow.until(1000, "the car select", () -> RaceFlow.on("mapPanel"));
        RaceFlow.keys(RaceFlow.FIRE);
        RaceFlow.until(5000, "the colour select", () -> RaceFlow.shows("redItem"));
        RaceFlow.keys(RaceFlow.DOWN, RaceFlow.DOWN, RaceFlow.FIRE);
        RaceFlow.until(5000, "the track list", () -> RaceFlow.on("pageListContainer"));
        RaceFlow.choose(6);
        RaceFlow.loaded();
        assertEquals(6, Emu.getInt("BaseCanvas.modeId"));
    }

    /** True while the car runs (Script states up to 8) within the road points the race keeps. */
    static boolean inWindow(Object car) throws Exception {
        int seg = RaceFlow.get(car, "segBehind");
        return RaceFlow.get(car, "state") <= 8 && seg > RaceFlow.race("windowStart") && seg < RaceFlow.race("lastSeg");
    }
}
