/*
 * Stand-in for the phone maker's full-screen canvas, which no registry serves: a MIDP Canvas
 * that asks for the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's class, this stub does not refuse added commands.
 */
public abstract class FullCanvas
    extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
