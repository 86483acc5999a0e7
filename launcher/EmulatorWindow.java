/*
 * Launches MicroEmulator's desktop window with a paint-rate limit applied first.
 */
import org.microemu.app.Main;
import org.microemu.device.ui.EventDispatcher;

/**
 * Opens MicroEmulator's window, its paints capped at a phone's 25 a second: the emulator's applet
 * takes the same cap as a parameter, and its window has none. Unthrottled, the emulator's paint
 * queue can fail under the logo's repaints (a NullPointerException in EventDispatcher.put) and
 * leave the game on its logo.
 */
public class EmulatorWindow
{
    public static void main(String[] args)
    {
        // Assigned before Main.main runs, so the dispatcher already holds the limit when the
        // window opens.
        EventDispatcher.maxFps = 25;
        Main.main(args);
    }
}
