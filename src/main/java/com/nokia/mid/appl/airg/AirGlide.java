/*
 * Holds the game's MIDlet and the text labels that the other screens share. Each label is fetched
 * from StringTable by a fixed index while the class initializes, in declaration order, and three
 * of those lookups drop their result. Screens such as OptionsList, ScoreForm and SoundMenu read
 * these constants. The single GameCanvas reference is the only instance state.
 */
package com.nokia.mid.appl.airg;

import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. <code>startApp()</code> creates the game on the first
 * start, and <code>destroyApp()</code> hands over to the game with
 * <code>exitGame(false)</code>.
 */
public class AirGlide
    extends MIDlet
{
    /// looked up without keeping the result
    static {
        StringTable.get(17);
    }

    /**
     * Title of the OptionsList menu.
     */
    protected static final String menuTitle =
        StringTable.get(16);

    protected static final String exitCommandLabel =
        StringTable.get(7);

    protected static final String resumeItem =
        StringTable.get(5);

    protected static final String newGameItem =
        StringTable.get(18);

    protected static final String highScoresItem =
        StringTable.get(11);

    static {
        StringTable.get(24);
    }

    protected static final String instructionsItem =
        StringTable.get(13);

    /**
     * Together with optionsItem, these are the two rows of SoundMenu's untitled on/off list, and
     * the chosen row's text goes to the game's handleCommand.
     */
    protected static final String soundOnText =
        StringTable.get(26);

    protected static final String optionsItem =
        StringTable.get(21);

    /**
     * Together with optionsLabelAlt, these are the titles of the SoundMenu lists for index 0 and
     * 1.
     */
    protected static final String optionsLabel =
        StringTable.get(27);

    protected static final String optionsLabelAlt =
        StringTable.get(22);

    protected static final String hintLabel =
        StringTable.get(20);

    protected static final String hintLabelAlt =
        StringTable.get(19);

    /**
     * SoundMenu rows for index 1; picking one shows the matching hint below in a confirmation
     * alert.
     */
    protected static final String firstSetLabel =
        StringTable.get(3);

    protected static final String secondSetLabel =
        StringTable.get(8);

    protected static final String highScoreTitle =
        StringTable.get(29);

    protected static final String highScoreTitleAlt =
        StringTable.get(28);

    protected static final String firstSetHint =
        StringTable.get(4);

    protected static final String secondSetHint =
        StringTable.get(9);

    static {
        StringTable.get(25);
    }

    /**
     * Title of the ScoreForm that lists the high scores.
     */
    protected static final String scoreFormTitle =
        StringTable.get(12);

    protected static final String instructionsTitle =
        StringTable.get(14);

    protected static final String okCommandLabel =
        StringTable.get(31);

    protected static final String backCommandLabel =
        StringTable.get(2);

    /**
     * ScoreForm.formatDate fills the first YYYY, MM and DD in this text, or fills them with dashes
     * when no date is stored.
     */
    protected static final String dateTemplate =
        StringTable.get(6);

    protected static final String instructionsText =
        StringTable.get(0);

    protected static final String exitText =
        StringTable.get(32);

    protected static final String levelText =
        StringTable.get(30);

    protected static final String livesText =
        StringTable.get(15);

    protected static final String scoreText =
        StringTable.get(23);

    protected static final String wonText =
        StringTable.get(1);

    protected static final String lostText =
        StringTable.get(10);

    private GameCanvas game = null;

    protected void startApp()
    {
        // Guarded so that a later startApp, as after a pause, neither builds a second canvas nor
        // starts another thread.
        if (game == null) {
            game = new GameCanvas(this);
            game.startThread();
        }
    }

    /**
     * Pausing leaves the game and its thread untouched.
     */
    protected void pauseApp()
    {}

    /**
     * The unconditional flag is ignored; exitGame(false) is called only if startApp has already
     * created the game.
     */
    protected void destroyApp(boolean unconditional)
    {
        if (game != null) {
            game.exitGame(false);
        }
    }
}
