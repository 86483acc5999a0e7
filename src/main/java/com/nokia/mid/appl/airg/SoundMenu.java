package com.nokia.mid.appl.airg;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Used for maintaining game options (on/off flags) that
 * correspond to user's choices, and for playing sounds.
 */
public class SoundMenu
    extends List
    implements CommandListener
{
    private static final String[]
        onOffLabels = new String[]
    {
        AirGlide.soundOnText, AirGlide.optionsItem
    };

    private static final String[]
        levelLabels = new String[]
    {
        AirGlide.optionsLabel, AirGlide.optionsLabelAlt
    };

    private static final String[][]
        optionLabels = new String[][]
    {
        { AirGlide.hintLabelAlt, AirGlide.hintLabel },
        { AirGlide.firstSetLabel, AirGlide.secondSetLabel }
    };

    private static final String[][]
        optionHints = new String[][]
    {
        { AirGlide.highScoreTitleAlt, AirGlide.highScoreTitle },
        { AirGlide.firstSetHint, AirGlide.secondSetHint }
    };

    /**
     * Byte size of each /Sound/<n>.ott resource; readResource does a single read into a buffer of
     * exactly this size.
     */
    private static int[]
        soundLengths = new int[]
    {
        28, 57, 28, 70, 24, 59, 36
    };

    /**
     * One slot per length; a slot stays null until loadSound succeeds for it.
     */
    private static Sound[]
        sounds = new Sound[ soundLengths.length ];

    private static Sound currentSound;

    /**
     * Static, so every new SoundMenu overwrites it with its own owner.
     */
    private static GameCanvas owner;
    private static int lastChoice = 0;
    private int index;

    public SoundMenu(GameCanvas owner,
                     int index)
    {
        // index 0 or 1 picks from levelLabels and optionLabels; -1 is the untitled on/off menu.
        super(index == -1 ? null : levelLabels[ index ], List.IMPLICIT,
            index == -1 ? onOffLabels : optionLabels[ index ], null);
        
        /// add back command
        addCommand(owner.backCommand);
        
        /// set callback to receive commands from this form
        setCommandListener(this);
        
        /// save shared reference for the command handler
        this.owner = owner;

        /// save menu index (level)
        this.index = index;
    }

    public void show()
    {
        owner.display.setCurrent(this);

        /// pre-select the stored option
        if (index != -1) {
            // The stored flag must be a valid row, 0 or 1, or setSelectedIndex throws.
            setSelectedIndex(owner.flags[ index ], true);
        }
        else {
            /// restore the last choice
            setSelectedIndex(lastChoice, true);
        }
    }

    public void commandAction(Command cmd, Displayable form)
    {
        // Any command other than back is the implicit select. It stores the row in owner.flags as
        // a byte, shows a 1500 ms confirmation for that row, and sets pendingReset.
        if (cmd == owner.backCommand) {
            /// back was chosen - notify the game
            owner.handleCommand(null);
        }
        else if (index != -1) {
            /// save current index as active selection for the given option
            owner.flags[ index ] = (byte)getSelectedIndex();

            /// display a little confirmation message to the user
            owner.showAlert(
                null,  /// title
                optionHints[ index ][ getSelectedIndex() ],  /// description
                AlertType.CONFIRMATION,  /// type
                1500);  /// timeout (msec)

            /// remember that an option was changed
            owner.pendingReset = true;
        }
        else {
            // Static, so a later menu instance can reselect this row in show().
            lastChoice = getSelectedIndex();

            /// pass the chosen label to the game
            owner.handleCommand(onOffLabels[ getSelectedIndex() ]);
        }
    }

    protected static void playSound(int index)
    {
        try {
            // A sound that never loaded or an index out of range throws here, and the catch turns
            // the call into silence.
            currentSound = sounds[ index ];
            currentSound.play(1);
        }
        catch (Exception e) {
            /// nothing to do here; sound may not be supported on device
        }
    }

    protected static void stopSound()
    {
        if (currentSound != null) {
            try {
                currentSound.stop();
                // Cleared only after stop succeeds, so a failed stop is tried again on the next
                // call.
                currentSound = null;
            }
            catch (Exception e) {
                /// nothing to do here; sound may not be supported on device
            }
        }
    }

    protected void loadSound(int index)
    {
        try {
            // Any failure, including a null buffer from readResource, leaves the slot as it was,
            // so playSound skips it.
            sounds[ index ] = new Sound(
                readResource("/Sound/" + index + ".ott", soundLengths[ index ]), 1);
        }
        catch (Exception e) {
            /// nothing to do here; sound may not be supported on device
        }
    }

    /**
     * Returns null when the resource is missing, because getResourceAsStream then gives null.
     */
    private byte[] readResource(String path, int size)
    {
        byte[] data = new byte[ size ];
        
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            stream.read(data);
            stream.close();
            
            return data;
        }
        catch (Exception e) {
            /// resource missing or unreadable
        }
        
        return null;
    }
}
