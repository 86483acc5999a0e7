package com.nokia.mid.appl.airg;

import java.util.TimerTask;

/**
 * Saves the records and exits the MIDlet when run.
 */
class ExitTask
    extends TimerTask
{
    private final GameCanvas game;

    ExitTask(
        final GameCanvas game)
    {
        this.game = game;
    }

    /**
     * Saving comes first; after notifyDestroyed the application may be ended at any time.
     */
    public void run()
    {
        // save records
        //
        ScoreForm.saveRecords();

        // drop out of the game
        //
        GameCanvas.getMidlet(game).notifyDestroyed();
    }
}
