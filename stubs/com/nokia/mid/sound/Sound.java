/*
 * Stand-in for the phone maker's tone player, a device that no registry serves: it keeps the
 * tune that it is given and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound
{
    private final byte[] data;
    private final int type;

    public Sound(byte[] data, int type)
    {
        this.data = (byte[]) data.clone();
        this.type = type;
    }

    /**
     * The loop count is ignored here, while Nokia's class repeats the tune by it.
     */
    public void play(int loop)
    {
    }

    public void stop()
    {
    }
}
