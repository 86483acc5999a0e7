/*
 * Turns an entry index into its text with String.valueOf, so index 16 gives "16" and every int
 * gives a text of its own.
 */
package com.nokia.mid.appl.airg;

/**
 * Placeholder for the game's text table, whose texts are not part of this source: each entry
 * answers with its own index in decimal, so a screen shows which entry it reads.
 */
class StringTable
{
    static String get(int index)
    {
        return String.valueOf(index);
    }
}
