/**
 * Drives per-car behaviour through a state machine kept in stat 1 of RaceGame's current car: tick
 * reads that state and other stats, then writes new stat values and often the next state.
 * startTurn seeds a car's stats, setting state 0 for cars other than the player's, and finishTurn
 * moves those cars to state 1, where tick's transitions begin. The static fields are shared by
 * every car and every call: visited and counters are indexed by the current car's slot, while uses
 * and roll are not split per car. reset must run before tick reaches a branch that reads counters,
 * because counters is null until then.
 */
public class Script {
    /**
     * Marks slots whose car has already had stat 10 adjusted in the current unbroken run of flag
     * 15. Any tick without that flag clears the mark, so the adjustment happens once per run.
     */
    private static boolean[] visited = new boolean[8];
    /**
     * Counts, per slot, how many random rolls a car has made at levelFlag 2. After 15 rolls the
     * fixed-threshold branches are used instead. reset sizes the array for slots 0 to 5.
     */
    public static int[] counters;
    /**
     * One counter for all cars. It lets setStatDefault(12) run unconditionally once at levelFlag 0
     * and twice at levelFlag 1, before the stat 2 thresholds are checked.
     */
    public static int uses;
    /**
     * Holds the latest randomRange(1, 6) draw. It is static, so it can still be read after tick
     * returns.
     */
    public static int roll;

    public static final void tick() {
        if (RaceGame.currentCar.hasFlag(48)) {
            return;
        }
        // With flag 15 set, none of the state machine below runs for this car on this tick.
        if (RaceGame.currentCar.hasFlag(15)) {
            if (!visited[RaceGame.currentCar.slot]) {
                visited[RaceGame.currentCar.slot] = true;
                int coin = RandomUtil.random(10) % 2;
                int stat = RaceGame.getStat(10);
                // The two bounds together mean stat 10 is exactly zero. Zero becomes -30 or 30 by
                // the coin. A non-zero value such as 20 becomes -20 or 0.
                if (stat <= 0 && stat >= 0) {
                    if (coin > 0) {
                        RaceGame.setStat(10, -30);
                    } else {
                        RaceGame.setStat(10, 30);
                    }
                } else if (coin > 0) {
                    RaceGame.setStat(10, -stat);
                } else {
                    RaceGame.setStat(10, 0);
                }
            }
            return;
        }
        // Clearing the mark here makes the next run of flag 15 adjust stat 10 again.
        visited[RaceGame.currentCar.slot] = false;
        // The state values 1 to 3 and 5 to 10 have cases. State 0, which startTurn gives cars
        // other than the player's, and any other value do nothing here.
        switch (RaceGame.getStat(1)) {
            case 1:
                // When stat 13 is 5 or 6 the car stays in state 1 and only stat 3 changes.
                // Otherwise it moves to state 5.
                switch (RaceGame.getStat(13)) {
                    case 5:
                    case 6:
                        RaceGame.setStat(3, 96);
                        break;
                    default:
                        RaceGame.setStat(1, 5);
                        break;
                }
                break;
            case 2:
                // A non-negative stat 4 goes straight to state 3, so every branch below runs with
                // stat 4 below zero.
                if (RaceGame.getStat(4) >= 0) {
                    RaceGame.setStat(1, 3);
                    break;
                }
                switch (RaceGame.getStat(13)) {
                    case 2:
                        // Every path in these level cases ends in a break, so none falls into the
                        // next case.
                        switch (RaceGame.levelFlag) {
                            case 0:
                                // uses is shared by all cars, so only the first call at levelFlag
                                // 0 anywhere takes this branch.
                                if (uses < 1) {
                                    uses++;
                                    RaceGame.setStatDefault(12);
                                    break;
                                }
                                // Only when the player's car lacks flag 15 can stat 2 move this
                                // car to state 10. The thresholds are 50, 75 and 99 for levelFlag
                                // 0, 1 and 2.
                                if (!RaceGame.playerCar.hasFlag(15)) {
                                    if (RaceGame.getStat(2) >= 50) {
                                        RaceGame.setStat(1, 10);
                                        break;
                                    } else {
                                        RaceGame.setStatDefault(12);
                                        break;
                                    }
                                } else {
                                    RaceGame.setStatDefault(12);
                                    break;
                                }
                            case 1:
                                if (uses < 2) {
                                    uses++;
                                    RaceGame.setStatDefault(12);
                                    break;
                                }
                                if (!RaceGame.playerCar.hasFlag(15)) {
                                    if (RaceGame.getStat(2) >= 75) {
                                        RaceGame.setStat(1, 10);
                                        break;
                                    } else {
                                        RaceGame.setStatDefault(12);
                                        break;
                                    }
                                } else {
                                    RaceGame.setStatDefault(12);
                                    break;
                                }
                            case 2:
                                if (counters[RaceGame.currentCar.slot] < 15) {
                                    counters[RaceGame.currentCar.slot]++;
                                    roll = RandomUtil.randomRange(1, 6);
                                    // Rolls 1 and 2 reset stat 12 and keep the state. Rolls 3 and
                                    // 4 move to state 10. Rolls 5 and 6 also reset stat 14 before
                                    // moving to state 10.
                                    switch (roll) {
                                        case 1:
                                        case 2:
                                            RaceGame.setStatDefault(12);
                                            break;
                                        case 3:
                                        case 4:
                                            RaceGame.setStat(1, 10);
                                            break;
                                        case 5:
                                        case 6:
                                            RaceGame.setStatDefault(14);
                                            RaceGame.setStat(1, 10);
                                            break;
                                    }
                                } else if (!RaceGame.playerCar.hasFlag(15)) {
                                    if (RaceGame.getStat(2) >= 99) {
                                        RaceGame.setStat(1, 10);
                                        break;
                                    } else {
                                        RaceGame.setStatDefault(12);
                                        break;
                                    }
                                } else {
                                    RaceGame.setStatDefault(12);
                                    break;
                                }
                                break;
                        }
                        break;
                    default:
                        if (RaceGame.getStat(4) <= 0) {
                            // Runs on every pass through this branch, whether or not stat 8 then
                            // triggers a state change.
                            RaceGame.setStatPair(100, Fixed.toFixed(-10), 15);
                            switch (RaceGame.levelFlag) {
                                case 0:
                                    // The stat 8 thresholds per level are 42, 84 and 28. Below a
                                    // threshold the car stays in state 2.
                                    if (RaceGame.getStat(8) > 42) {
                                        RaceGame.setStat(1, 10);
                                        break;
                                    }
                                    break;
                                case 1:
                                    if (RaceGame.getStat(8) > 84) {
                                        roll = RandomUtil.randomRange(1, 6);
                                        // A single face, 3, keeps the state and resets stat 14.
                                        // Any other roll moves to state 10.
                                        if (roll == 3) {
                                            RaceGame.setStatDefault(14);
                                            break;
                                        } else {
                                            RaceGame.setStat(1, 10);
                                            break;
                                        }
                                    }
                                    break;
                                case 2:
                                    if (RaceGame.getStat(8) > 28) {
                                        // Once a slot has made 15 rolls, passing the stat 8
                                        // threshold always moves the car to state 10.
                                        if (counters[RaceGame.currentCar.slot] < 15) {
                                            counters[RaceGame.currentCar.slot]++;
                                            roll = RandomUtil.randomRange(1, 6);
                                            switch (roll) {
                                                case 1:
                                                    RaceGame.setStatDefault(12);
                                                    break;
                                                case 2:
                                                case 3:
                                                case 4:
                                                    RaceGame.setStat(1, 10);
                                                    break;
                                                case 5:
                                                case 6:
                                                    RaceGame.setStatDefault(14);
                                                    RaceGame.setStat(1, 10);
                                                    break;
                                            }
                                        } else {
                                            RaceGame.setStat(1, 10);
                                            break;
                                        }
                                    }
                                    break;
                            }
                            break;
                        } else {
                            RaceGame.setStat(1, 3);
                            break;
                        }
                }
                break;
            case 3:
                // Sets stat 11 to half of Fixed.toFixed(1), the same value startTurn gives cars
                // other than the player's.
                RaceGame.setStat(11, Fixed.toFixed(1) / 2);
                if (RaceGame.getStat(4) >= 0) {
                    switch (RaceGame.levelFlag) {
                        case 0:
                            // Above the level's stat 4 limit, which is 20 in fixed form at
                            // levelFlag 0, the car stays in state 3 with a lower stat 3 value. At
                            // or below the limit, stat 3 becomes 100 and the car moves to state 6
                            // if the player has flag 15 or stat 2 is under 50.
                            if (RaceGame.getStat(4) > Fixed.toFixed(20)) {
                                RaceGame.setStat(3, 60);
                                break;
                            } else {
                                RaceGame.setStat(3, 100);
                                if (!RaceGame.playerCar.hasFlag(15)) {
                                    if (RaceGame.getStat(2) < 50) {
                                        RaceGame.setStat(1, 6);
                                        break;
                                    }
                                } else {
                                    RaceGame.setStat(1, 6);
                                    break;
                                }
                            }
                            break;
                        case 1:
                            if (RaceGame.getStat(4) > Fixed.toFixed(30)) {
                                RaceGame.setStat(3, 70);
                                break;
                            } else {
                                RaceGame.setStat(3, 100);
                                if (!RaceGame.playerCar.hasFlag(15)) {
                                    if (RaceGame.getStat(2) < 75) {
                                        RaceGame.setStat(1, 6);
                                        break;
                                    }
                                } else {
                                    RaceGame.setStat(1, 6);
                                    break;
                                }
                            }
                            break;
                        case 2:
                            // When stat 13 is 1 at levelFlag 2 the car never leaves state 3. Stat
                            // 3 becomes 110 or 100, and 120 replaces it when stat 8 is under 42
                            // and, if the player lacks flag 15, stat 2 is also under 99.
                            switch (RaceGame.getStat(13)) {
                                case 1:
                                    if (RaceGame.getStat(4) < Fixed.toFixed(10)) {
                                        RaceGame.setStat(3, 110);
                                    } else {
                                        RaceGame.setStat(3, 100);
                                    }
                                    if (!RaceGame.playerCar.hasFlag(15)) {
                                        if (RaceGame.getStat(2) < 99 && RaceGame.getStat(8) < 42) {
                                            RaceGame.setStat(3, 120);
                                            break;
                                        }
                                    } else if (RaceGame.getStat(8) < 42) {
                                        RaceGame.setStat(3, 120);
                                        break;
                                    }
                                    break;
                                default:
                                    if (RaceGame.getStat(4) > Fixed.toFixed(30)) {
                                        RaceGame.setStat(3, 80);
                                        break;
                                    } else {
                                        RaceGame.setStat(3, 100);
                                        if (!RaceGame.playerCar.hasFlag(15)) {
                                            if (RaceGame.getStat(2) < 99) {
                                                RaceGame.setStat(1, 6);
                                                break;
                                            }
                                        } else {
                                            RaceGame.setStat(1, 6);
                                            break;
                                        }
                                    }
                                    break;
                            }
                    }
                    break;
                }
                // Reached only when stat 4 is negative. A levelFlag outside 0 to 2 breaks at the
                // line above, having changed only stat 11.
                RaceGame.setStat(1, 2);
                break;
            case 5:
                RaceGame.setStatDefault(12);
                RaceGame.setStat(3, 140);
                break;
            case 6:
                // A stat 8 of 56 or more returns the car to state 3. Below that it stays in state
                // 6 with stat 3 set to 120.
                if (RaceGame.getStat(8) >= 56) {
                    RaceGame.setStat(1, 3);
                    break;
                } else {
                    RaceGame.setStat(3, 120);
                    break;
                }
            case 7:
                // When stat 7 value 3 is zero, stat 3 becomes 85, and the car also goes back to
                // state 3 if stat 4 is at most 30 in fixed form. Any other value keeps the state
                // and sets stat 3 to 100.
                if (RaceGame.getStatValue(7, 3) == 0) {
                    RaceGame.setStat(3, 85);
                    if (RaceGame.getStat(4) <= Fixed.toFixed(30)) {
                        RaceGame.setStat(1, 3);
                        break;
                    }
                } else {
                    RaceGame.setStat(3, 100);
                    break;
                }
                break;
            case 8:
                // Sets stat 11 to a quarter of Fixed.toFixed(1). Each pass also rewrites pair 100.
                // The car moves to state 7 only when stat 7 value 7 is zero.
                RaceGame.setStat(11, Fixed.toFixed(1) / 4);
                RaceGame.setStatPair(100, Fixed.toFixed(110), 20);
                if (RaceGame.getStatValue(7, 7) == 0) {
                    RaceGame.setStat(1, 7);
                    break;
                }
                break;
            case 9:
                // With stat 2 at 20 or below, the car rewrites state 9 and stays there. Above 20,
                // it moves to state 8 once stat 7 value 8 is zero.
                if (RaceGame.getStat(2) > 20) {
                    if (RaceGame.getStatValue(7, 8) == 0) {
                        RaceGame.setStat(1, 8);
                        break;
                    }
                } else {
                    RaceGame.setStat(1, 9);
                    break;
                }
                break;
            case 10:
                // With stat 8 at 42 or below, the car stays in state 10. Above 42, it returns to
                // state 2 once stat 7 value 2 is zero.
                if (RaceGame.getStat(8) > 42) {
                    if (RaceGame.getStatValue(7, 2) == 0) {
                        RaceGame.setStat(1, 2);
                        break;
                    }
                } else {
                    RaceGame.setStat(1, 10);
                    break;
                }
                break;
        }
    }

    /**
     * seat decides the side for cars other than the player's. Seat 1 gives pair 110 (toFixed(17),
     * toFixed(-3)) and stat 10 -50. Seat 2 gives (toFixed(21), toFixed(3)) and 50.
     */
    public static final void startTurn(int seat) {
        if (RaceGame.playerCar == RaceGame.currentCar) {
            RaceGame.setStat(6, 4);
            RaceGame.setStatPair(110, Fixed.toFixed(4), Fixed.toFixed(3));
            RaceGame.setStat(11, Fixed.toFixed(1));
        } else {
            // For a non-negative draw, stat 6 ends up as 2, 3 or 4. The player's car always gets
            // 4.
            RaceGame.setStat(6, 2 + RandomUtil.random(10) % 3);
            RaceGame.setStat(1, 0);
            RaceGame.setStat(11, Fixed.toFixed(1) / 2);
            if (seat % 2 == 1) {
                RaceGame.setStatPair(110, Fixed.toFixed(13 + 4 * seat), Fixed.toFixed(-3));
                RaceGame.setStat(10, -50);
            } else {
                RaceGame.setStatPair(110, Fixed.toFixed(13 + 4 * seat), Fixed.toFixed(3));
                RaceGame.setStat(10, 50);
            }
        }
    }

    public static final void finishTurn() {
        // The player's car gets only stat 3 reset. Other cars also enter state 1, from which
        // tick's transitions start.
        RaceGame.setStat(3, 100);
        if (RaceGame.currentCar != RaceGame.playerCar) {
            RaceGame.setStat(1, 1);
        }
    }

    public static final void reset() {
        // Zeroes every slot's roll count and the shared uses count. counters has six entries, so
        // slots 0 to 5 are the ones it can track.
        counters = new int[6];
        uses = 0;
    }
}
