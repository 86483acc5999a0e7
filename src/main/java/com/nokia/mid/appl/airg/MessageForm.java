package com.nokia.mid.appl.airg;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Used for displaying messages to the user.
 */
public class MessageForm
    extends Form
    implements CommandListener
{
    private GameCanvas game;
    
    /**
     * A form showing one message with only the back command.
     */
    public MessageForm(GameCanvas game,
                       String title, String message)
    {
        super(title);

        /// append given message
        append(message);

        /// add back command
        addCommand(game.backCommand);
        
        /// set a callback to receive commands
        setCommandListener(this);
        
        /// save the reference for the command handler
        this.game = game;
    }

    public void show()
    {
        /// display this component
        game.display.setCurrent(this);
    }

    /**
     * Any command, whatever it is, sends handleCommand(null), the same "done" signal as the other
     * forms.
     */
    public void commandAction(Command command, Displayable form)
    {
        /// let the game handle the command
        game.handleCommand(null);
    }
}
