/*
 * Starts the game once in a headless phone host, then drives it with the same key handlers and
 * frame steps the phone would call, reading the game's static fields to check results.
 * onEventThread hands each action to the display's event thread through callSerially, so it never
 * runs at the same time as the game's own frames, which are queued there too. press, get and state
 * build on that, and the menu helpers chain them from the main menu, state 10. All tests share one
 * running game and its static state, so most of them leave the game back at state 10 for the next.
 */
package ducati;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Runs the MIDlet in the headless phone host and plays it through its keys. The exit test ends the
// MIDlet, so the tests run in name order with it last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Raw key codes for keyPressed; MainScreen treats SOFT_LEFT (-6) as FIRE in the menus and as
     * pause during a race.
     */
    static final int LEFT = -3, RIGHT = -4, DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @BeforeClass
    public static void start() throws Exception {
        // An in-memory record store, and the system class loader so the game's statics are the
        // same ones the tests read and write.
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "ducati.Ducati" });
        // Polls for up to 30 s (300 × 100 ms); the first frame of MainScreen.run sets
        // Ducati.loaded after RaceGame.initGame.
        for (int i = 0; i < 300 && !Ducati.loaded; i++) {
            Thread.sleep(100);
        }
        assertTrue(Ducati.loaded);
    }

    /**
     * The finally releases the latch even when r throws, so the test thread does not sit out the
     * 60 s timeout.
     */
    static void onEventThread(final Runnable r) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Ducati.instance).callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    /**
     * Each key is pressed and released in its own event-thread call, so no keyState bit stays
     * held. Digit chars such as '2' are their own key codes.
     */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            onEventThread(() -> {
                Ducati.mainScreen.keyPressed(key);
                Ducati.mainScreen.keyReleased(key);
            });
        }
    }

    static Object get(String name) throws Exception {
        Field f = RaceGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * screenState is a char; the unboxed Character widens to int for comparing with state numbers.
     */
    static int state() throws Exception {
        return (Character) get("screenState");
    }

    // Options, reset game: back at the main menu with a fresh save.
    static void newGame() throws Exception {
        press('2', '2');
        assertEquals(10, state());
    }

    // From the main menu to the race modes, choosing the first rider where none is chosen yet.
    static void raceModes() throws Exception {
        press('1');
        // State 40 (choosing a rider) comes up only while no rider is chosen; the first rider is
        // taken there.
        if (state() == 40) {
            press('1');
        }
        assertEquals(50, state());
    }

    static void waitForRace() throws Exception {
        // Waits up to 5 s (100 × 50 ms) for a frame to see the menu's answer and call startRace.
        for (int i = 0; i < 100 && MainScreen.raceStatus != 1; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, MainScreen.raceStatus);
    }

    // A practice race on the first track, no bet.
    static void startPractice() throws Exception {
        raceModes();
        // Track choice leads to the betting screen; SOFT_LEFT confirms with no bet.
        press('1', '1', SOFT_LEFT);
        waitForRace();
    }

    // Plays the race to its end in 50 ms steps: keeps to the middle and shifts up at each gear's top.
    static void drive() throws InterruptedException {
        // The whole race runs inside one event-thread call with fixed 50 ms steps, so no frame
        // interleaves and the result does not depend on timing.
        onEventThread(() -> {
            MainScreen screen = Ducati.mainScreen;
            int held = 0;
            while (MainScreen.raceStatus == 1) {
                // A dead band of ±0.2 road half-widths; a key is released and another pressed only
                // when the wanted direction changes, 0 meaning none.
                int steer = MainScreen.playerX < -0.2f ? RIGHT : MainScreen.playerX > 0.2f ? LEFT : 0;
                if (steer != held) {
                    screen.keyReleased(held);
                    screen.keyPressed(held = steer);
                }
                // Shifts 2 km/h below the gear's limit speed × gear / 5: with speed 112, first
                // gear tops at 22.4, so it shifts up above 20.4.
                if (MainScreen.gear < 5 && MainScreen.velocity[0] > MainScreen.speed * MainScreen.gear / 5f - 2) {
                    screen.keyPressed('2');
                    screen.keyReleased('2');
                }
                MainScreen.step(50);
            }
            // Clears the steering bits so they are not still held in the next test.
            screen.keyReleased(LEFT);
            screen.keyReleased(RIGHT);
        });
    }

    @Test
    public void aSplashLeadsToTheMainMenu() throws Exception {
        assertSame(Ducati.mainScreen, Display.getDisplay(Ducati.instance).getCurrent());
        assertEquals(10, state());
    }

    @Test
    public void choosingARider() throws Exception {
        newGame();
        // Two net steps right give rider 2; selectRider(2) then fills slots 1–3 with faces 0, 1,
        // 3, skipping the chosen face.
        press('1', RIGHT, RIGHT, LEFT, RIGHT);
        assertEquals(2, RaceGame.riderIndex);
        assertEquals(2, MainScreen.riderFrames[0]);
        assertEquals(1, MainScreen.riderFrames[2]);
        assertEquals(3, MainScreen.riderFrames[3]);
        press(SOFT_LEFT);
        assertEquals(50, state());
        RecordStore store = RecordStore.openRecordStore("ducatiextreme", false);
        String saved = new String(store.getRecord(1));
        store.closeRecordStore();
        // The second '~'-separated field of record 1 holds the rider in its bits above the low
        // four.
        assertEquals(2, Integer.parseInt(saved.split("~")[1]) >> 4);
        press(SOFT_RIGHT);
        assertEquals(10, state());
    }

    @Test
    public void optionsToggleSoundAndResetTheGame() throws Exception {
        boolean sound = RaceGame.soundOn;
        press('2', '1');
        assertEquals(!sound, RaceGame.soundOn);
        press('1', SOFT_RIGHT);
        assertEquals(sound, RaceGame.soundOn);
        // Dirty values, so the asserts show that reset restores 500 cash and no rider.
        RaceGame.cash = 7;
        RaceGame.riderIndex = 4;
        newGame();
        assertEquals(500, RaceGame.cash);
        assertEquals(-1, RaceGame.riderIndex);
    }

    @Test
    public void helpShowsTheTopicOfTheDigit() throws Exception {
        // DOWN moves the cursor first, yet the digit '3' alone chooses topic 2, counted from 0.
        press('3', DOWN, '3');
        assertEquals(2, (short) (Short) get("partCategory"));
        assertEquals(30, state());
        press(SOFT_LEFT, SOFT_RIGHT);
        assertEquals(10, state());
    }

    @Test
    public void aboutOpensAndComesBack() throws Exception {
        press('4');
        assertEquals(190, state());
        press(SOFT_LEFT);
        assertEquals(10, state());
    }

    // Main menu to the shop, with a fresh game.
    static void shop() throws Exception {
        newGame();
        raceModes();
        press('3');
        assertEquals(60, state());
    }

    @Test
    public void buyingAPartSellsBackTheOldOne() throws Exception {
        shop();
        press('1', '1', RIGHT, '1');
        assertEquals(400, RaceGame.cash);
        assertEquals(112, MainScreen.speed);
        // The old tyres, a quarter worn, sell back for 75 of their 100.
        MainScreen.damage[0] = 25 << 16;
        // 400 minus the new tyres' price plus the 75 sold back leaves 350, so the new tyres cost
        // 125.
        press(RIGHT, '1');
        assertEquals(350, RaceGame.cash);
        assertEquals(0, MainScreen.damage[0]);
        assertEquals(114, MainScreen.baseSpeed);
        press(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT);
        assertEquals(10, state());
    }

    @Test
    public void repairingOnePartOrAll() throws Exception {
        shop();
        press('2');
        assertEquals(150, state());
        // One press takes the tyres from 12 to 7 units for 5 cash; the repair-all then clears the
        // remaining 7 + 3 = 10 units for 10 more, 495 → 485.
        MainScreen.damage[0] = 12 << 16;
        MainScreen.damage[3] = 3 << 16;
        press('1');
        assertEquals(495, RaceGame.cash);
        assertEquals(7 << 16, MainScreen.damage[0]);
        press(DOWN, DOWN, DOWN, DOWN, SOFT_LEFT);
        assertEquals(485, RaceGame.cash);
        assertEquals(0, MainScreen.damage[0] | MainScreen.damage[3]);
        press(SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT);
        assertEquals(10, state());
    }

    @Test
    public void buyingABikeTradesInTheOldOne() throws Exception {
        shop();
        press('1', '1', RIGHT, '1', SOFT_RIGHT, SOFT_RIGHT, '3', RIGHT, '1');
        assertEquals(110, state());
        RaceGame.cash = 1000;
        // Suspension damage on the old bike, so the asserts show the new bike starts undamaged.
        MainScreen.damage[1] = 5 << 16;
        press('1', '1');
        // The old bike and its tyres (100) count towards the 750.
        assertEquals(350, RaceGame.cash);
        assertEquals(130, MainScreen.baseSpeed);
        assertEquals(0, MainScreen.damage[1]);
        assertEquals(60, state());
        press(SOFT_RIGHT, SOFT_RIGHT);
        assertEquals(10, state());
    }

    @Test
    public void progressIsSavedAndReadBack() throws Exception {
        newGame();
        // raceModes saves these through the rider choice; they are zeroed and then read back by
        // invoking the private loadRecords.
        RaceGame.cash = 321;
        MainScreen.damage[3] = 9 << 16;
        raceModes();
        RaceGame.cash = 0;
        MainScreen.damage[3] = 0;
        RaceGame.riderIndex = -1;
        Method load = RaceGame.class.getDeclaredMethod("loadRecords");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals(321, RaceGame.cash);
        assertEquals(0, RaceGame.riderIndex);
        assertEquals(9 << 16, MainScreen.damage[3]);
        // refreshBike on 9 engine units takes 9 / 3 = 3 km/h off the top speed.
        assertEquals(MainScreen.baseSpeed - 3, MainScreen.speed);
        press(SOFT_RIGHT);
    }

    @Test
    public void zExitAsksForConfirmation() throws Exception {
        press('5', '2');
        assertEquals(10, state());
        press('5', '1');
        assertNull(org.microemu.MIDletBridge.getMIDletContext(Ducati.instance));
    }

    @Test
    public void practiceRaceWithABet() throws Exception {
        newGame();
        raceModes();
        press('1', '1');
        assertEquals(160, state());
        // While betting keyPressed passes raw keys on, so '1', '0' types an amount of 10: 500 →
        // 490.
        press('1', '0', SOFT_LEFT);
        assertEquals(490, RaceGame.cash);
        waitForRace();
        drive();
        assertEquals(100, state());
        // Three laps are timed, so the fastest is at most a third of the total.
        assertTrue(MainScreen.bestLap > 0 && MainScreen.bestLap * 3 <= MainScreen.raceTime);
        // betRacer counts the opponents from 0, and opponents are slots 1–6. A won bet pays 20,
        // leaving 510.
        boolean won = MainScreen.positions[0] < MainScreen.positions[RaceGame.betRacer + 1];
        assertEquals(won ? 510 : 490, RaceGame.cash);
        press(SOFT_LEFT, SOFT_RIGHT);
        assertEquals(10, state());
    }

    @Test
    public void championshipScoresEachRoundAndPaysAtTheEnd() throws Exception {
        newGame();
        raceModes();
        press('2', '1');
        assertEquals(90, state());
        for (int round = 1; round <= 9; round++) {
            press(SOFT_LEFT);
            waitForRace();
            drive();
            int points = 0;
            for (int score : MainScreen.scores) {
                points += score;
            }
            // Each round adds 30 points across the seven racers, so after round n the total is
            // 30n.
            assertEquals(30 * round, points);
            assertEquals(round, get("roundIndex"));
            if (round == 1) {
                // No bet: the results start with a break, and the first lap record shows whole.
                String[] lines = (String[]) get("textLines");
                assertEquals("新纪录!", lines[lines.length - 1]);
            }
            press(SOFT_LEFT);
            assertEquals(200, state());
            if (round < 9) {
                press(SOFT_LEFT, '2');
            }
        }
        int place = (Integer) get("resultPlace"), cash = RaceGame.cash;
        press(SOFT_LEFT);
        assertEquals(210, state());
        // The prize is 400 >> place: place 1 pays 200, place 2 pays 100, and places above 2 pay
        // nothing.
        assertEquals(cash + (place > 2 ? 0 : 400 >> place), RaceGame.cash);
        press(SOFT_LEFT);
        assertEquals(10, state());
    }

    @Test
    public void abandoningFromThePauseMenu() throws Exception {
        newGame();
        startPractice();
        // SOFT_LEFT in a race calls pauseRace, giving the pause menu (state 20); '3' there
        // abandons.
        press(SOFT_LEFT);
        assertEquals(0, MainScreen.raceStatus);
        assertEquals(20, state());
        press('3');
        assertEquals(10, state());
        assertEquals(0, MainScreen.raceStatus);
    }

    @Test
    public void pauseAndResumeKeepTheClock() throws Exception {
        startPractice();
        press('5');
        long paused = MainScreen.raceTime;
        Thread.sleep(1000);
        press('1');
        assertEquals(1, MainScreen.raceStatus);
        // raceTime advances only in step while racing, and run caps a gap at 100 ms, so the second
        // paused does not count.
        assertTrue(MainScreen.raceTime - paused < 500);
        // A call coming in pauses too, until a key.
        onEventThread(() -> Ducati.mainScreen.hideNotify());
        assertEquals(0, MainScreen.raceStatus);
        assertTrue(RaceGame.anyKeyWait);
        press('7');
        assertFalse(RaceGame.anyKeyWait);
        press('3');
        assertEquals(10, state());
    }

    @Test
    public void postsLimiterAndSlides() throws Exception {
        startPractice();
        onEventThread(() -> {
            // A post below 100 km/h slows the bike and damages tyres and suspension.
            MainScreen.velocity[0] = 60;
            // Near the start the track is straight, so playerX moves −0.99 − 1.5 × 0.05 = −1.065,
            // past the edge; at 60 km/h the bike is slowed to 42.
            MainScreen.playerX = -0.99f;
            Ducati.mainScreen.keyPressed(LEFT);
            MainScreen.step(50);
            Ducati.mainScreen.keyReleased(LEFT);
            assertTrue(MainScreen.velocity[0] < 50);
            assertEquals(0, MainScreen.fallTime);
            assertEquals(1 << 16, MainScreen.damage[1]);
            // Above it the rider falls and every part is damaged.
            MainScreen.velocity[0] = 150;
            MainScreen.playerX = 0.99f;
            Ducati.mainScreen.keyPressed(RIGHT);
            MainScreen.step(50);
            Ducati.mainScreen.keyReleased(RIGHT);
            assertTrue(MainScreen.fallTime > 0);
            assertEquals(0, MainScreen.velocity[0], 0);
            assertTrue(MainScreen.damage[2] >= 4 << 16 && MainScreen.damage[3] >= 4 << 16);
            // 2000 ms uses up fallTime, which sets first gear and the middle of the road again.
            MainScreen.step(2000);
            assertEquals(1, MainScreen.gear);

            // The limiter of first gear wears engine and exhaust and costs top speed.
            int exhaust = MainScreen.damage[2], speed = MainScreen.speed;
            MainScreen.playerX = 0;
            // Distance 0 keeps the bike in the straight first 200 m. Ten seconds at first gear's
            // limit wear the engine 4000 (16.16) per 100 ms step, which lowers speed through
            // refreshBike.
            MainScreen.distance[0] = 0;
            for (int i = 0; i < 100; i++) {
                MainScreen.step(100);
            }
            assertTrue(MainScreen.damage[2] > exhaust);
            assertTrue(MainScreen.speed < speed);

            // A slide held over two seconds on a sharp bend throws the rider off.
            int block = 1;
            // Finds the first block where a sharp bend begins, since the slide needs curveAt to
            // equal 2 × the tap direction.
            while (Math.abs(MainScreen.curve[block]) != 2 || MainScreen.curve[block - 1] == MainScreen.curve[block]) {
                block++;
            }
            int key = MainScreen.curve[block] > 0 ? RIGHT : LEFT;
            MainScreen.distance[0] = block * 50 + 1;
            MainScreen.velocity[0] = 40;
            MainScreen.playerX = 0;
            MainScreen.fallTime = 0;
            Ducati.mainScreen.keyPressed(key);
            Ducati.mainScreen.keyReleased(key);
            // The second press comes 100 ms after the first, within the 300 ms window; the key
            // stays held because keyReleased ends the slide.
            MainScreen.step(100);
            Ducati.mainScreen.keyPressed(key);
            assertTrue(MainScreen.sliding);
            // 21 × 100 ms makes slideTime 2100 > 2000. At 40 km/h that covers about 23 m, inside
            // the sharp run of at least 100 m.
            for (int i = 0; i < 21; i++) {
                MainScreen.step(100);
            }
            Ducati.mainScreen.keyReleased(key);
            assertTrue(MainScreen.fallTime > 0);
        });
        // '5' pauses the race and '3' abandons it, back to the main menu.
        press('5', '3');
        assertEquals(10, state());
    }
}
