/*
 * Drives up to three career races, firing each item as soon as one is held. It then follows the
 * car the item acts on until that item's effect flag clears. A race's drive ends early once an AI
 * target has shown the reaction bit and no effect is still being followed. At the end, every
 * effect that was recorded must also have worn off.
 */
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** Job 5: items picked up from the boxes and fired with the key hit their target, which reacts, and wear off. */
public class RaceItemsTest {
    /** Per item code, the flag its effect sets on the car it acts on (RaceGame.startEvent). */
    static int effectFlag(int item) {
        // 0xc00 holds both the 0x800 and 0x400 bits, so code 19 counts as active while either of
        // them is set.
        return item == 17 || item == 20 ? 0x200 : item == 18 || item == 21 ? 0x800 : item == 19 ? 0xc00 : 0x4000;
    }

    @Test
    public void itemsHitTheirTargetsWhichReactUntilTheEffectWearsOff() throws Exception {
        RaceFlow.boot(false);
        RaceFlow.careerRace();
        byte[] table = (byte[]) Emu.get("RaceGame.instance.itemTable");
        Object player = Emu.get("RaceGame.playerCar");
        Set<String> seen = new TreeSet<>();
        // One-element arrays let the drive lambda change the followed car and item code, since a
        // lambda captures only effectively final locals.
        Object[] target = {null};
        int[] kind = {0};
        // Stops after three races, or as soon as a reaction has been seen.
        for (int races = 1; races <= 3 && !seen.contains("hit reacted"); races++) {
            if (races > 1) {
                RaceFlow.raceAgain();
                // A new race has a new player car, so the reference is read again and copied into
                // me for the lambda.
                player = Emu.get("RaceGame.playerCar");
            }
            Object me = player;
            RaceFlow.drive(120000, 0, () -> {
                if (RaceFlow.finished()) {
                    return true;
                }
                if (target[0] == null && RaceFlow.car("item") != 0) {
                    kind[0] = RaceFlow.car("item");
                    // ISO-8859-1 turns each byte into a char of the same value, so indexOf finds
                    // the item code among the table's bytes.
                    assertTrue("from the item table", new String(table, "ISO-8859-1").indexOf(kind[0]) >= 0);
                    int used = RaceFlow.race("itemUseCount");
                    RaceFlow.keys(RaceFlow.FIRE);
                    assertTrue(RaceFlow.race("itemUseCount") > used);
                    // Codes 17 and 20 are looked for on the player, all others on the AI cars. If
                    // several cars carry the flag, the last one becomes the target.
                    for (Object c : kind[0] == 17 || kind[0] == 20 ? new Object[] {me} : RaceFlow.ai()) {
                        if ((RaceFlow.get(c, "flags") & effectFlag(kind[0])) != 0) {
                            target[0] = c;
                            seen.add(kind[0] + (c == me ? " on the player" : " hit an AI car"));
                        }
                    }
                } else if (target[0] != null) {
                    int flags = RaceFlow.get(target[0], "flags");
                    // Only an AI target's bit 4 counts as a reaction; the player's own flags never
                    // do.
                    if (target[0] != me && (flags & 4) != 0) {
                        seen.add("hit reacted");
                    }
                    // Once the effect bit clears the target is dropped, so the next held item can
                    // be fired.
                    if ((flags & effectFlag(kind[0])) == 0) {
                        seen.add(kind[0] + " wore off");
                        target[0] = null;
                    }
                }
                // The drive stops only with no effect still followed, so the last effect gets its
                // wore-off entry first.
                return target[0] == null && seen.contains("hit reacted");
            });
        }
        assertTrue(seen.toString(), seen.contains("hit reacted"));
        for (String s : seen) {
            if (s.contains(" on the player") || s.contains(" hit an AI car")) {
                // split(" ")[0] is the item code at the head of the entry, so "18 hit an AI car"
                // needs "18 wore off".
                assertTrue(seen.toString(), seen.contains(s.split(" ")[0] + " wore off"));
            }
        }
    }
}
