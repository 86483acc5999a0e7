package com.nokia.mid.appl.airg;

import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. <code>startApp()</code> creates the game on the first
 * start, and <code>destroyApp()</code> hands over to the game with
 * <code>showSplash(false)</code>.
 */
public class AirGlide
    extends MIDlet
{
    /// looked up without keeping the result
    static {
        StringTable.get(17);
    }

    /**
     * Static fields and blocks run in source order on first use of the class (for example from
     * SoundMenu's label arrays), so each lookup happens once, in this order.
     */
    protected static final String menuTitle =
        StringTable.get(16);

    protected static final String menuTitleAlt =
        StringTable.get(7);

    protected static final String soundLabel =
        StringTable.get(5);

    protected static final String soundLabelAlt =
        StringTable.get(18);

    protected static final String scoreLabel =
        StringTable.get(11);

    static {
        StringTable.get(24);
    }

    protected static final String scoreLabelAlt =
        StringTable.get(13);

    protected static final String soundOnText =
        StringTable.get(26);

    protected static final String soundOffText =
        StringTable.get(21);

    protected static final String optionsLabel =
        StringTable.get(27);

    protected static final String optionsLabelAlt =
        StringTable.get(22);

    protected static final String hintLabel =
        StringTable.get(20);

    protected static final String hintLabelAlt =
        StringTable.get(19);

    protected static final String helpLabel =
        StringTable.get(3);

    protected static final String helpLabelAlt =
        StringTable.get(8);

    protected static final String highScoreTitle =
        StringTable.get(29);

    protected static final String highScoreTitleAlt =
        StringTable.get(28);

    protected static final String exitLabel =
        StringTable.get(4);

    protected static final String exitLabelAlt =
        StringTable.get(9);

    static {
        StringTable.get(25);
    }

    protected static final String scoreFormTitle =
        StringTable.get(12);

    protected static final String scoreFormTitleAlt =
        StringTable.get(14);

    protected static final String statusLabel =
        StringTable.get(31);

    protected static final String statusLabelAlt =
        StringTable.get(2);

    protected static final String dateTemplate =
        StringTable.get(6);

    protected static final String dateTemplateAlt =
        StringTable.get(0);

    protected static final String promptLabel =
        StringTable.get(32);

    protected static final String promptLabelAlt =
        StringTable.get(30);

    protected static final String errorLabel =
        StringTable.get(15);

    protected static final String errorLabelAlt =
        StringTable.get(23);

    protected static final String resultLabel =
        StringTable.get(1);

    protected static final String resultLabelAlt =
        StringTable.get(10);

    private GameCanvas game = null;

    /**
     * startApp runs again on every resume after pauseApp, so the null check keeps a single
     * GameCanvas and starts its thread only once.
     */
    protected void startApp()
    {
        if (game == null) {
            game = new GameCanvas(this);
            game.startThread();
        }
    }

    protected void pauseApp()
    {}

    /**
     * The unconditional flag is ignored; showSplash(false) is called only if startApp has already
     * created the game.
     */
    protected void destroyApp(boolean unconditional)
    {
        if (game != null) {
            game.showSplash(false);
        }
    }
}
