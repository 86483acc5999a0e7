package com.nokia.mid.appl.airg;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A menu list whose chosen entry is passed to the game.
 */
public class OptionsList
    extends List
    implements CommandListener
{
    private GameCanvas game;

    public OptionsList(GameCanvas game,
                       String[] options)
    {
        // IMPLICIT makes a selection fire the list's select command, which reaches the else branch
        // of commandAction.
        super(AirGlide.menuTitle, List.IMPLICIT, options, null);

        /// add exit command
        addCommand(game.exitCommand);
        
        /// set callback to receive commands from this form
        setCommandListener(this);
        
        /// save the reference for the command handler
        this.game = game;
    }

    public void show()
    {
        game.display.setCurrent(this);
    }

    public void commandAction(Command cmd, Displayable form)
    {
        // Every command other than exit passes the selected entry's text, not its index, to
        // handleCommand.
        if (cmd == game.exitCommand) {
            /// exit was chosen - leave the game
            game.exitGame(true);
        }
        else {
            /// a menu option was selected - notify the command handler
            game.handleCommand(getString(getSelectedIndex()));
        }
    }
}
