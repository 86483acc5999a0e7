package com.nokia.mid.appl.airg;

import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Used for displaying game records and also for storing them.
 */
public class ScoreForm
    extends Form
    implements CommandListener
{
    /**
     * Five entries ordered highest first, with dates as year*10000 + month*100 + day; 0 means an
     * empty slot.
     */
    protected static int[] highScores = new int[5];
    protected static int[] highScoreDates = new int[5];

    /**
     * The running game: score is what insertScore places, level the map number and lives the lives
     * left. gameStatus is 0 with no game, 1 for a game saved by an earlier run and 2 for a game
     * started in this run. Record 3 stores score, level, lives and gameStatus in that order.
     */
    protected static int score = 0;
    protected static int level = 0;
    protected static int lives = 0;
    protected static int gameStatus = 0;

    private GameCanvas game;

    public ScoreForm(GameCanvas game)
    {
        super(AirGlide.scoreFormTitle);

        /// add a string item for each high score entry
        for (int i = 0; i < 5; i++) {
            append(new StringItem(
                formatDate(highScoreDates[ i ]), String.valueOf(highScores[ i ])));
        }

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

    public void commandAction(Command command, Displayable form)
    {
        /// let the game handle the command
        game.handleCommand(null);
    }

    protected static void loadRecords()
    {
        RecordStore store = null;
        try {
            // 5 entries × 2 ints × 4 bytes = 40 bytes. Slot 2i holds the score and slot 2i+1 the
            // date.
            byte[] table = new byte[ 5 * 2 * 4 ];
            store = RecordStore.openRecordStore("airg", true);
            int recordCount = store.getNumRecords();
            
            // Fewer than two records is treated as a first run. Record IDs start at 1, so the
            // three adds below create records 1, 2 and 3 to match getRecord(1..3).
            if (recordCount < 2) {
                /// this is the first time we've loaded records, so do some initialization
                writeInt(GameCanvas.flags, 1, 0);
                /// clear the high score table
                int i = table.length - 1;
                do {
                    table[ i ] = 0;
                    i--;
                } while (i >= 0);
                // Record 1 gets only the first 4 bytes of flags, holding the 1 just written;
                // saveRecords later stores the whole array.
                store.addRecord(GameCanvas.flags, 0, 4);
                store.addRecord(table, 0, table.length);
                // The first 16 bytes of the zeroed table give four zero settings.
                store.addRecord(table, 0, 4 * 4);
            }
            else {
                /// load the flags
                GameCanvas.flags = store.getRecord(1);
                
                /// load high scores
                byte[] data = store.getRecord(2);
                
                for (int i = 0; i < 5; i++) {
                    // readInt's index counts 4-byte slots, not bytes; entry 2 reads slots 4 and 5,
                    // bytes 16 to 23.
                    highScores[ i ] = readInt(data, i * 2 + 0);
                    highScoreDates[ i ] = readInt(data, i * 2 + 1);
                }

                data = store.getRecord(3);
                score = readInt(data, 0);
                level = readInt(data, 1);
                lives = readInt(data, 2);
                gameStatus = readInt(data, 3);
            }
        }
        catch (RecordStoreException e) {
            /// ignored
        }
        finally {
            /// close the store also when a read or write failed
            closeStore(store);
        }
    }

    protected static void saveRecords()
    {
        RecordStore store = null;
        try {
            byte[] table = new byte[ 5 * 2 * 4 ];
            // With create set to false, a missing store throws a RecordStoreException, which is
            // caught, and nothing is saved.
            store = RecordStore.openRecordStore("airg", false);

            /// save the modified arrays
            store.setRecord(1, GameCanvas.flags, 0, GameCanvas.flags.length);
            
            /// write the high score table
            for (int i = 0; i < 5; i++) {
                writeInt(table, highScores[ i ], i * 2 + 0);
                writeInt(table, highScoreDates[ i ], i * 2 + 1);
            }
            
            /// write the modified data down
            store.setRecord(2, table, 0, table.length);
            
            // The 40-byte buffer is reused: only its first 16 bytes are overwritten and then
            // written as record 3.
            writeInt(table, score, 0);
            writeInt(table, level, 1);
            writeInt(table, lives, 2);
            // Stored as 0 or 1 whatever nonzero value gameStatus holds.
            writeInt(table, gameStatus == 0 ? 0 : 1, 3);

            store.setRecord(3, table, 0, 4 * 4);
        }
        catch (RecordStoreException e) {
            /// ignored
        }
        finally {
            /// close the store also when a read or write failed
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store)
    {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException e) {
            /// ignored
        }
    }

    protected static void insertScore()
    {
        /// find the first entry lower than the current score
        for (int i = 0; i < 5; i++) {
            // The strict < puts a score below an equal entry and drops one not above the lowest.
            // Example: [50,40,30,20,10] with 35 gives [50,40,35,30,20].
            if (highScores[ i ] < score) {
                /// score is high enough - shift the lower entries down
                if (4 != i) {
                    // Moves the 4-i entries from position i to i+1, and the last entry falls off;
                    // the same temp size serves the dates.
                    int[] temp = new int[ 4 - i ];
                    System.arraycopy(highScores, i, temp, 0, temp.length);
                    System.arraycopy(temp, 0, highScores, i + 1, temp.length);
                    System.arraycopy(highScoreDates, i, temp, 0, temp.length);
                    System.arraycopy(temp, 0, highScoreDates, i + 1, temp.length);
                }
                /// insert new values in the freed place
                highScores[ i ] = score;
                highScoreDates[ i ] = currentDate();
                break;
            }
        }
    }

    private static int currentDate()
    {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1.
        return calendar.get(Calendar.YEAR) * 10000 +
            (calendar.get(Calendar.MONTH) + 1) * 100 +
            calendar.get(Calendar.DAY_OF_MONTH);
    }

    private static String formatDate(int date)
    {
        String template = AirGlide.dateTemplate;

        // Month is (date/100)%100 and day is date%100; values under 10 get a leading zero, so 7
        // becomes "07".
        if (date > 0) {
            /// replace year placeholder
            template = replacePlaceholder(
                template, "YYYY", String.valueOf(date / 10000));

            /// replace month placeholder
            template = replacePlaceholder(template, "MM",
                ((date / 100) % 100) < 10 ?
                ("0" + (date / 100) % 100) :
                String.valueOf((date / 100) % 100));

            /// replace day placeholder
            template = replacePlaceholder(template, "DD",
                (date % 100) < 10 ?
                ("0" + date % 100) :
                String.valueOf(date % 100));
        }
        else {
            /// no date stored; print dashes for all values
            template = replacePlaceholder(template, "YYYY", "----");
            template = replacePlaceholder(template, "MM", "--");
            template = replacePlaceholder(template, "DD", "--");
        }

        return template;

    }

    private static String replacePlaceholder(
        String template, String pattern, String text)
    {
        // Only the first occurrence is replaced; a template without the pattern comes back
        // unchanged.
        int i = template.indexOf(pattern);

        if (i >= 0) {
            template =
                template.substring(0, i) +
                text + template.substring(i + pattern.length());
        }

        return template;
    }

    /* reads a big-endian int from the given 4-byte slot */
    private static int readInt(byte[] data, int index)
    {
        // & 0xff stops negative bytes from sign-extending into the higher bits. data needs at
        // least index*4+4 bytes.
        return
           (data[ index * 4 + 0 ] & 0xff) << 24 |
           (data[ index * 4 + 1 ] & 0xff) << 16 |
           (data[ index * 4 + 2 ] & 0xff) << 8 |
           (data[ index * 4 + 3 ] & 0xff);
    }

    /* writes a big-endian int into the given 4-byte slot */
    private static void writeInt(byte[] data, int value, int index)
    {
        // The high byte goes first and >>> shifts in zeros, so readInt restores any int, negatives
        // included.
        data[ index * 4 + 0 ] = (byte)((value >>> 24) & 0xff);
        data[ index * 4 + 1 ] = (byte)((value >>> 16) & 0xff);
        data[ index * 4 + 2 ] = (byte)((value >>> 8) & 0xff);
        data[ index * 4 + 3 ] = (byte)((value >>> 0) & 0xff);
    }
}
