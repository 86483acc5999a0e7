/*
 * Starts the MIDlet once for the whole class and keeps it, with its canvas, in shared static
 * fields that every test drives. Before each test, toMenu returns to the main menu, starting a new
 * MIDlet first if a test ended the last one. The helpers wait on the display's serial queue and
 * poll conditions every 5 ms for up to 15 s. They read and write the canvas's private fields by
 * reflection. ScoreForm's static scores, level, lives and table, and GameCanvas.flags, carry over
 * from test to test, so each test sets the values it relies on and restores the ones it changes.
 */
package com.nokia.mid.appl.airg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Runs the MIDlet in MicroEmulator's Headless runner, its record store in memory, and plays it as
 * a player does: choices on the lists, commands on the forms, keys on the canvas. Texts are the
 * placeholder StringTable's, so "16" is entry 16. Where a test stands the glider on a cell, it
 * writes the glider's position, as steering there would.
 */
public class AirGlideTest
{
    /**
     * INIT, SPLASH, RESUME and PAUSE are values of the canvas field "state", READY and REWARD
     * values of "phase"; KEY_0 is the character code of '0', the others key codes given to
     * keyPressed.
     */
    static final int INIT = 1, SPLASH = 3, RESUME = 4, PAUSE = 5;
    static final int READY = 1, REWARD = 3;
    static final int LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_RIGHT = -7, KEY_0 = 48;

    static AirGlide midlet;
    static GameCanvas game;
    /**
     * Holds each state seen during the first start, in order, with runs of one state kept once; a
     * state that lasts less than one 5 ms poll can be missing.
     */
    static final ArrayList<Integer> startStates = new ArrayList<Integer>();
    /**
     * Milliseconds from the start call until SPLASH was first seen, and until the menu was shown.
     */
    static long splashAfter, menuAfter;
    static Displayable firstMenu;
    static int firstRecords;

    @BeforeClass
    public static void firstStart() throws Exception
    {
        /// paints capped as in EmulatorWindow, which says why
        EventDispatcher.maxFps = 25;
        // Taken before Headless.main, so both times include the emulator's own start-up.
        long begin = System.currentTimeMillis();
        // The in-memory store starts with no records. The system class loader lets the cast below
        // succeed and makes the ScoreForm and GameCanvas statics the tests touch the ones the
        // MIDlet uses.
        Headless.main(new String[] {
            "--rms", "memory", "--appclassloader", "system", AirGlide.class.getName() });
        midlet = (AirGlide) MIDletBridge.getCurrentMIDlet();
        game = (GameCanvas) field(midlet, "game");
        // The main menu is the first List shown; until then the loop records the canvas states.
        while (!(access().getCurrent() instanceof List)) {
            int state = get("state");
            // Adds a state only when it differs from the last one recorded, so polls reading 1, 1,
            // 3 give [1, 3].
            if (startStates.isEmpty() || startStates.get(startStates.size() - 1) != state) {
                startStates.add(state);
                if (state == SPLASH) {
                    splashAfter = System.currentTimeMillis() - begin;
                }
            }
            assertTrue("menu within 15 s", System.currentTimeMillis() - begin < 15000);
            Thread.sleep(5);
        }
        menuAfter = System.currentTimeMillis() - begin;
        firstMenu = current();
        // With createIfNecessary false this throws if the first start made no "airg" store; the
        // count is kept now because later tests rewrite the store.
        firstRecords = RecordStore.openRecordStore("airg", false).getNumRecords();
    }

    /** Each test begins at the menu. */
    @Before
    public void toMenu() throws Exception
    {
        // A test that exits ends the MIDlet, so the next test needs a new one.
        if (MIDletBridge.getCurrentMIDlet() != midlet) {
            restart();
        }
        // An alert left by the last test would otherwise be the screen the menu check sees.
        await("no alert", () -> !(current() instanceof Alert));
        // With gameStatus 0, handleCommand(null) shows the menu without entry "5", the one play()
        // chooses after setting gameStatus to 1.
        ScoreForm.gameStatus = 0;
        game.handleCommand(null);
        assertScreen("16", "18", "11", "21", "13");
    }

    @Test
    public void startShowsLogoThenSplashThenMenu() throws Exception
    {
        // indexOf gives -1 for a state never seen, so a missing INIT fails the first test and a
        // missing SPLASH the second.
        assertTrue(startStates.toString(), startStates.indexOf(INIT) >= 0
            && startStates.indexOf(INIT) < startStates.indexOf(SPLASH));
        assertTrue("logo for 3 s", splashAfter >= 3000);
        // The 50 ms slack allows for the 5 ms polling and for thread scheduling.
        assertTrue("splash for 3 s", menuAfter - splashAfter > 2950);
        // Uses the screen saved at the first start, before any test changed the statics.
        assertEquals(java.util.Arrays.asList("16", "18", "11", "21", "13"), seen(firstMenu));
        // Labels are joined without separators, so "7" means the menu's only command is exit.
        assertEquals("7", labels(firstMenu));
        /// the board is laid out from the images on the 176x220 screen
        assertArrayEquals(new int[] { 16, 16, 16, 32, 108, 10, 8 }, new int[] {
            game.tileWidth, game.tileHeight, game.buttonHeight, game.boardX, game.boardY,
            game.spriteWidth, game.flagHeight });
    }

    @Test
    public void newGameStartsAtFirstMapOfChosenSet() throws Exception
    {
        // A nonzero score shows that the alert's "23: 0" comes from the new game resetting it.
        ScoreForm.score = 40;
        choose("18");
        // The alert lists entry 30 with the map, entry 15 with the lives and entry 23 with the
        // score.
        assertEquals("30: 1\n15: 5\n23: 0", alert());
        await("board", () -> current() == game);
        // The grid is indexed [row][col], holds character codes and has its floor in row 6.
        int[][] grid = (int[][]) field(game, "grid");
        assertEquals(1, ScoreForm.level);
        assertEquals('#', grid[4][1]);
        assertArrayEquals("TVAAVVH".chars().toArray(), grid[6]);
        try {
            // Set 1 is chosen by flags[1]; a new game in that set starts at map 17, and the
            // finally block restores set 0 for the other tests.
            GameCanvas.flags[1] = 1;
            toMenu();
            choose("18");
            assertEquals("30: 1\n15: 5\n23: 0", alert());
            assertEquals(17, ScoreForm.level);
        }
        finally {
            GameCanvas.flags[1] = 0;
        }
    }

    @Test
    public void playingABoardScoresAndGoesOn() throws Exception
    {
        play(1, 5, 0);
        go();
        /// 'A' lifts, 'V' pushes down, 'T' lets the glider sink
        assertEquals(-3, step(32, 56));
        assertEquals(4, step(16, 56));
        assertEquals(1, step(0, 56));
        // Steering right past 52 and then left below that x shows both keys move the glider.
        place(48, 56);
        hold(RIGHT, () -> get("playerX") > 52);
        int x = get("playerX");
        hold(LEFT, () -> get("playerX") < x);
        // (24, 60) is the cell finishBoard would use for grid[4][1], the '#' checked on this map;
        // each '#' or '*' adds 5.
        place(24, 60);
        await("'#' collected", () -> ScoreForm.score == 5);
        place(88, 60);
        await("'*' collected", () -> ScoreForm.score == 10);
        // x 96 is column 6, the 'H', and landing there takes the score from 10 to 60.
        place(96, 80);
        await("landed on 'H'", () -> get("phase") == REWARD);
        assertEquals(60, ScoreForm.score);
        // KEY_0 leaves the reward phase and brings the alert for map 2.
        key(KEY_0);
        assertEquals("30: 2\n15: 5\n23: 60", alert());
        board();
        // Map 2 also yields 60, so the score reaches 120.
        finishBoard();
        assertEquals("30: 3\n15: 5\n23: 120", alert());
    }

    @Test
    public void losingEveryLifeEndsTheGame() throws Exception
    {
        // An empty table makes the ended game's score the top entry.
        ScoreForm.highScores = new int[5];
        play(1, 3, 25);
        go();
        set("phaseTimer", 320);
        // Running out of time costs one life, 3 to 2, and keeps the score.
        assertEquals("time out", "30: 1\n15: 2\n23: 25", alert());
        board();
        place(48, 32);
        go();
        // The enemy's hit takes the second life.
        await("hit by the enemy", () -> ScoreForm.lives == 1);
        key(KEY_0);
        assertEquals("30: 1\n15: 1\n23: 25", alert());
        board();
        place(96, 81);
        go();
        // With a '#' still on the board, the landing on 'H' ends the game: the alert shows entry
        // 10 with map and score, and no lives line.
        assertEquals("landed on 'H' with '#' left", "10\n30: 1\n23: 25", alert());
        assertEquals(25, ScoreForm.highScores[0]);
        // Record 2 begins with the top high score.
        assertEquals(25, record(2).readInt());
        assertScreen("16", "18", "11", "21", "13");
        /// the next game does not add the ended game's score again
        choose("18");
        alert();
        assertArrayEquals(new int[] { 25, 0, 0, 0, 0 }, ScoreForm.highScores);
    }

    @Test
    public void landingOnLastMapOfASetWinsIt() throws Exception
    {
        // For each map the game is won at once, with entry 1 first in the alert and the final
        // score as the new top entry.
        for (int map : new int[] { 16, 35 }) {
            ScoreForm.highScores = new int[5];
            play(map, 2, 100);
            finishBoard();
            String text = alert();
            assertEquals("1\n30: " + (map == 16 ? 16 : 19) + "\n23: " + ScoreForm.score, text);
            assertEquals(ScoreForm.score, ScoreForm.highScores[0]);
            assertScreen("16", "18", "11", "21", "13");
        }
    }

    @Test
    public void pauseAndResume() throws Exception
    {
        play(1, 5, 0);
        go();
        // Both keys open the pause menu, which adds entry "5" and leaves out "21".
        for (int code : new int[] { SELECT, SOFT_RIGHT }) {
            key(code);
            assertScreen("16", "5", "18", "11", "13");
            int y = get("playerY");
            // Half a second without change in playerY shows the clock stopped.
            Thread.sleep(500);
            assertEquals("paused", y, get("playerY"));
            choose("5");
            await("board again", () -> current() == game && get("state") == RESUME);
            await("play goes on", () -> get("playerY") > y);
            assertEquals(1, ScoreForm.level);
        }
        // Showing any other screen hides the canvas; showing the canvas again resumes play.
        game.display.setCurrent(new Form("call"));
        await("hidden canvas pauses", () -> get("state") == PAUSE);
        game.display.setCurrent(game);
        await("shown canvas resumes", () -> get("state") == RESUME);
    }

    @Test
    public void chooseLevelSet() throws Exception
    {
        // Each pair is an entry of the options list and the alert text it answers with.
        String[][] choices = { { "8", "9" }, { "3", "4" } };
        for (String[] choice : choices) {
            choose("21");
            assertScreen("22", "3", "8");
            // The list opens with the current set, flags[1], already selected.
            assertEquals(GameCanvas.flags[1], ((List) current()).getSelectedIndex());
            choose(choice[0]);
            assertEquals(choice[1], alert());
            // Entry "8" sets flags[1] to 1, entry "3" sets it to 0.
            assertEquals(choice[0].equals("8") ? 1 : 0, GameCanvas.flags[1]);
            assertScreen("16", "18", "11", "21", "13");
        }
        /// the untitled on/off menu: "21" opens the options, and the menu keeps that choice
        new SoundMenu(game, -1).show();
        choose("21");
        assertScreen("22", "3", "8");
        new SoundMenu(game, -1).show();
        // Title null, entries "26" and "21", with index 1, "21", still selected from the earlier
        // choice.
        assertScreen(null, "26", "21");
        assertEquals(1, ((List) current()).getSelectedIndex());
    }

    @Test
    public void highScoresShowTheTable() throws Exception
    {
        ScoreForm.highScores = new int[] { 90, 70, 50, 30, 10 };
        choose("11");
        // The table's entries are shown in stored order, after the title.
        assertScreen("12", "90", "70", "50", "30", "10");
        // "2" is the back command's label.
        press("2");
        assertScreen("16", "18", "11", "21", "13");
    }

    @Test
    public void instructionsShowTheirText() throws Exception
    {
        choose("13");
        // Form "14" holds one text, entry 0.
        assertScreen("14", "0");
        press("2");
        assertScreen("16", "18", "11", "21", "13");
    }

    @Test
    public void exitSavesTheRecords() throws Exception
    {
        ScoreForm.score = 77;
        // Exit shows alert "32", then ends the MIDlet; record 3 begins with the score.
        press("7");
        assertEquals("32", alert());
        await("MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(77, record(3).readInt());
        /// the host's destroyApp saves them too
        ScoreForm.score = 78;
        // Calls the lifecycle method directly, without the exit command.
        midlet.destroyApp(true);
        assertEquals(78, record(3).readInt());
    }

    @Test
    public void gameLeftDuringPlayContinuesAtNextStart() throws Exception
    {
        play(20, 3, 40);
        go();
        // The pause menu is where exit is offered during play.
        key(SELECT);
        press("7");
        await("MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // The statics outlive the MIDlet under the system class loader, so they are zeroed to show
        // the values come back from the records alone.
        ScoreForm.score = ScoreForm.level = ScoreForm.lives = ScoreForm.gameStatus = 0;
        restart();
        // The saved gameStatus brings back the continue entry "5" on the main menu.
        assertScreen("16", "5", "18", "11", "21", "13");
        choose("5");
        assertEquals("30: 4\n15: 3\n23: 40", alert());
        assertEquals(20, ScoreForm.level);
    }

    @Test
    public void recordsComeBackAfterSaveAndLoad() throws Exception
    {
        // Compares the count taken in firstStart, before any test rewrote the store.
        assertEquals("created at the first start", 3, firstRecords);
        // Extreme ints and out-of-range bytes check that every value is stored in full width, and
        // the dates are never checked as real dates.
        int[] scores = { Integer.MAX_VALUE, 300, 255, -1, Integer.MIN_VALUE };
        int[] dates = { 20261214, 20260101, 19991231, 0, -20 };
        byte[] flags = { 1, 0, -128, 127 };
        ScoreForm.highScores = scores.clone();
        ScoreForm.highScoreDates = dates.clone();
        GameCanvas.flags = flags.clone();
        // A score below -32768 and 256 lives need more than a short and a byte.
        ScoreForm.score = -70000;
        ScoreForm.level = 35;
        ScoreForm.lives = 256;
        ScoreForm.gameStatus = 2;
        ScoreForm.saveRecords();
        ScoreForm.highScores = new int[5];
        ScoreForm.highScoreDates = new int[5];
        GameCanvas.flags = new byte[4];
        ScoreForm.score = ScoreForm.level = ScoreForm.lives = ScoreForm.gameStatus = 0;
        ScoreForm.loadRecords();
        assertArrayEquals(scores, ScoreForm.highScores);
        assertArrayEquals(dates, ScoreForm.highScoreDates);
        assertArrayEquals(flags, GameCanvas.flags);
        // A saved gameStatus of 2 loads back as 1.
        assertArrayEquals(new int[] { -70000, 35, 256, 1 }, new int[] {
            ScoreForm.score, ScoreForm.level, ScoreForm.lives, ScoreForm.gameStatus });
        // Set 0 again, so later tests start their games from map 1.
        GameCanvas.flags = new byte[4];
    }

    @Test
    public void soundsPlayOnEventsAndMissingOnesStaySilent() throws Exception
    {
        // Passing the class reads the static array.
        Sound[] sounds = (Sound[]) field(SoundMenu.class, "sounds");
        for (Sound sound : sounds) {
            assertNotNull(sound);
        }
        play(2, 5, 0);
        place(8, 60);
        go();
        // Collecting a '#' makes sound 4 the current one.
        await("'#' plays sound 4", () -> field(SoundMenu.class, "currentSound") == sounds[4]);
        Sound loaded = sounds[4];
        try {
            // With sound 4 missing, the next collection leaves currentSound null and play goes on.
            sounds[4] = null;
            place(104, 60);
            await("second '#'", () -> ScoreForm.score == 10);
            assertNull(field(SoundMenu.class, "currentSound"));
        }
        finally {
            sounds[4] = loaded;
        }
    }

    @Test
    public void risingGoalGivesALifeOncePerMap() throws Exception
    {
        play(3, 2, 0);
        place(64, 20);
        go();
        // The goal rises on tick 40; 41 is allowed because the game thread can tick once more
        // before the check.
        await("goal rises after 40 ticks", () -> (Boolean) field(game, "goalActive"));
        assertTrue(get("phaseTimer") == 40 || get("phaseTimer") == 41);
        // Catching the goal adds a life, 2 to 3, and the goal stops being active.
        await("goal caught", () -> ScoreForm.lives == 3);
        assertFalse((Boolean) field(game, "goalActive"));
        place(32, 81);
        // The landing at (32, 81) costs that life again.
        await("landed", () -> ScoreForm.lives == 2);
        key(KEY_0);
        alert();
        board();
        go();
        set("phaseTimer", 38);
        await("tick 42", () -> get("phaseTimer") > 41);
        assertFalse("not twice on one map", (Boolean) field(game, "goalActive"));
    }

    @Test
    public void insertScorePlacesBelowEqualAndDropsTheLowest()
    {
        // Dates move with their scores, so each entry's date shows where it went.
        ScoreForm.highScores = new int[] { 50, 40, 30, 20, 10 };
        ScoreForm.highScoreDates = new int[] { 5, 4, 3, 2, 1 };
        // Each row is a score and the table expected after inserting it; rows run in order on one
        // table, so the second 30 goes below the first and 20 drops out, and the third 30, equal
        // to the lowest, is left out.
        int[][] expected = {
            { 35, 50, 40, 35, 30, 20 },  /// between two entries
            { 30, 50, 40, 35, 30, 30 },  /// below an equal one
            { 30, 50, 40, 35, 30, 30 },  /// not above the lowest
            { 60, 60, 50, 40, 35, 30 } };
        for (int[] row : expected) {
            ScoreForm.score = row[0];
            ScoreForm.insertScore();
            for (int i = 0; i < 5; i++) {
                assertEquals("after " + row[0], row[i + 1], ScoreForm.highScores[i]);
            }
        }
        // 60 pushes the last 30 out; the 30 left at index 4 is the first one, date 3, because the
        // inserted 30 went below it.
        assertEquals(3, ScoreForm.highScoreDates[4]);
        // The new top entry's date is above 20000000, which none of the seeded dates 1 to 5 are.
        assertTrue(ScoreForm.highScoreDates[0] > 20000000);
    }

    @Test
    public void oneLifeLostPerDeathHoweverManyHits() throws Exception
    {
        play(28, 5, 0);
        place(32, 81);  /// on an enemy, landing on 'T'
        go();
        // The lives go from 5 to only 4.
        assertEquals("30: 12\n15: 4\n23: 0", alert());
    }

    @Test
    public void enemiesTurnAtEdgesAndBlocks() throws Exception
    {
        // The arrays are the game's own, so writing enemyX moves enemy 0 at once.
        int[] enemyX = (int[]) field(game, "enemyX");
        int[] velocity = (int[]) field(game, "enemyVelocity");
        /// map: first x, the x after turning at the left, second x, the x after turning at the right
        int[][] turns = { { 1, 30, 26, 92, 92 }, { 3, 10, 8, 60, 62 } };
        for (int[] turn : turns) {
            play(turn[0], 5, 0);
            go();
            enemyX[0] = turn[1];
            // A change in the sign of its velocity shows the enemy turned, and its x is then
            // compared.
            await("turned at the left", () -> velocity[0] > 0);
            assertEquals(turn[2], enemyX[0]);
            enemyX[0] = turn[3];
            await("turned at the right", () -> velocity[0] < 0);
            assertEquals(turn[4], enemyX[0]);
        }
    }

    // --- driving the phone

    /** Starts the MIDlet again on the same phone, its records kept. */
    static void restart() throws Exception
    {
        /// the ended MIDlet's canvas stays idle, as if its process had gone: its thread would
        /// otherwise go on when its last alert times out
        set("state", 0);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The new MIDlet has its own canvas, so both shared fields are rebound.
        midlet = (AirGlide) MIDletBridge.getCurrentMIDlet();
        game = (GameCanvas) field(midlet, "game");
        await("menu", () -> current() instanceof List);
    }

    /** Continues at the given map, lives and score, the way a saved game does. */
    static void play(int map, int lives, int score) throws Exception
    {
        set("levelStarted", false);
        // gameStatus 1 makes the menu offer "5", which continues at these values instead of
        // starting map 1.
        ScoreForm.level = map;
        ScoreForm.lives = lives;
        ScoreForm.score = score;
        ScoreForm.gameStatus = 1;
        game.handleCommand(null);
        choose("5");
        alert();
        board();
    }

    /** Waits for the board, shown and waiting for a key. */
    static void board() throws Exception
    {
        // READY means the board waits for a key before the clock starts.
        await("board", () -> current() == game && get("phase") == READY);
    }

    /** Collects each '#' and lands on the 'H'. */
    static void finishBoard() throws Exception
    {
        // Read live, so the game's clearing of each collected cell shows here.
        int[][] grid = (int[][]) field(game, "grid");
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                if (grid[ row ][ col ] == '#') {
                    // Places the glider in the column's middle, 4 px above the row's top;
                    // grid[4][1] gives (24, 60).
                    place(col * 16 + 8, row * 16 - 4);
                    go();
                    final int r = row, c = col;
                    // A collected cell becomes 0.
                    await("'#' collected", () -> grid[ r ][ c ] == 0);
                }
            }
        }
        for (int col = 0; col < 7; col++) {
            if (grid[ 6 ][ col ] == 'H') {
                // Puts the glider above the 'H' in row 6; the caller waits for the alert the
                // landing brings.
                place(col * 16, 80);
            }
        }
    }

    /** Starts the clock on a board that waits for a key. Play may end at once, on a hit or a landing. */
    static void go() throws Exception
    {
        // The key goes only to a waiting board, so a running board gets no key.
        if (get("phase") == READY) {
            key(KEY_0);
        }
        await("playing", () -> get("phase") != READY);
    }

    static void place(int x, int y) throws Exception
    {
        set("playerY", y);
        set("playerX", x);
    }

    /** The glider's first move up or down after it is placed at (x, y). */
    static int step(int x, int y) throws Exception
    {
        place(x, y);
        // Waits for the first change of playerY and returns it: negative means up.
        await("moved", () -> get("playerY") != y);
        return get("playerY") - y;
    }

    static void hold(int code, Callable<Boolean> until) throws Exception
    {
        // The key stays down until the condition holds, then is released.
        access().keyPressed(code);
        await("steered", until);
        access().keyReleased(code);
    }

    static void key(int code)
    {
        access().keyPressed(code);
        access().keyReleased(code);
    }

    static DisplayAccess access()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The shown screen, once the screens asked for have been shown. */
    static Displayable current() throws Exception
    {
        boolean[] shown = { false };
        // callSerially runs after the screen changes asked for before it; the array lets the
        // lambda set the flag.
        game.display.callSerially(() -> shown[0] = true);
        await("screen change", () -> shown[0]);
        return access().getCurrent();
    }

    /** Selects an entry of the shown list, as the select key does. */
    static void choose(String entry) throws Exception
    {
        await("entry " + entry, () -> current() instanceof List && seen(current()).contains(entry));
        List list = (List) current();
        // Index 0 of seen() is the title, so list index = seen index - 1; true selects that entry.
        list.setSelectedIndex(seen(list).indexOf(entry) - 1, true);
        ((CommandListener) list).commandAction(List.SELECT_COMMAND, list);
    }

    /** Gives the shown screen's command of that label. */
    static void press(String label) throws Exception
    {
        await("command " + label, () -> labels(current()).equals(label));
        // Only two commands are used: exit, labelled "7", and back for every other label.
        Command command = label.equals("7") ? game.exitCommand : game.backCommand;
        ((CommandListener) current()).commandAction(command, current());
    }

    static String alert() throws Exception
    {
        await("alert", () -> current() instanceof Alert);
        return ((Alert) current()).getString();
    }

    /** The labels of the screen's commands. */
    static String labels(Displayable screen) throws Exception
    {
        // getCommands is not public, so it is reached through reflection and setAccessible.
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        String labels = "";
        for (Object command : (Vector<?>) method.invoke(screen)) {
            // Labels join without separators, so two commands can show as "27".
            labels += ((Command) command).getLabel();
        }
        return labels;
    }

    /** Title, then the list's entries or the form's texts. */
    static java.util.List<String> seen(Displayable screen)
    {
        ArrayList<String> seen = new ArrayList<String>();
        // The title comes first, null for an untitled screen or no screen.
        seen.add(screen == null ? null : screen.getTitle());
        for (int i = 0; screen instanceof List && i < ((List) screen).size(); i++) {
            seen.add(((List) screen).getString(i));
        }
        for (int i = 0; screen instanceof Form && i < ((Form) screen).size(); i++) {
            // Every form item is taken as a StringItem; any other item type would throw
            // ClassCastException.
            seen.add(((StringItem) ((Form) screen).get(i)).getText());
        }
        return seen;
    }

    /** Waits for the screen that shows these, and fails with what is shown instead. */
    static void assertScreen(String... expected) throws Exception
    {
        java.util.List<String> screen = java.util.Arrays.asList(expected);
        try {
            // On a timeout, assertEquals fails again with the expected and the shown lists side by
            // side.
            await("screen " + screen, () -> seen(current()).equals(screen));
        }
        catch (AssertionError e) {
            assertEquals(screen, seen(current()));
        }
    }

    static DataInputStream record(int id) throws Exception
    {
        // Opens the store again each time, failing if it is missing, and returns a new reader at
        // the record's first byte.
        return new DataInputStream(new ByteArrayInputStream(
            RecordStore.openRecordStore("airg", false).getRecord(id)));
    }

    static void await(String what, Callable<Boolean> check) throws Exception
    {
        // Exceptions from the check pass straight to the test; a false result is retried every 5
        // ms until the 15 s deadline fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (!check.call()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static int get(String name) throws Exception
    {
        // Only for int fields: the boxed value is cast to Integer.
        return (Integer) field(game, name);
    }

    static void set(String name, Object value) throws Exception
    {
        // The value must box to the field's type, for example false for a boolean field.
        declared(game, name).set(game, value);
    }

    /** A field of an object, or a static one of a class. */
    static Object field(Object owner, String name) throws Exception
    {
        return declared(owner, name).get(owner);
    }

    static Field declared(Object owner, String name) throws Exception
    {
        // Given a Class, the field is a static one, and Field.get ignores the object passed for a
        // static field.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // getDeclaredField finds only fields declared by that class, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
