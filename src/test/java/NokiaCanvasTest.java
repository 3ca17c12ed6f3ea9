/*
 * Drives the MIDlet through Phone's emulator helpers. Key code -6 opens an Options list, and the
 * test checks its five labels. Choosing the first label starts a game, and its intro is then
 * played through. The list is opened again and cancelled with the canvas's private command. The
 * test expects the canvas back, unpaused, with stateTime still rising.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The MIDlet with the Nokia UI stand-in on the class path: CommandCanvas and its Options menu. */
public class NokiaCanvasTest {

    /**
     * Waits until a List is current, since the emulator shows it on its own event thread.
     */
    private static List options() throws InterruptedException {
        Phone.press(-6);
        Phone.release(-6);
        return (List) Phone.shown(List.class);
    }

    @Test
    public void softKeysOpenOptionsAndChoosingACommandRunsIt() throws Exception {
        Main game = Phone.start();
        assertTrue(game.canvas instanceof CommandCanvas);

        List options = options();
        String[] labels = {"New game", "Instructions", "Redefine keys", "About", "Exit"};
        assertEquals(labels.length, options.size());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], options.getString(i));
        }
        // Index 0 is New game, so the intro follows.
        options.setSelectedIndex(0, true);
        Phone.command(List.SELECT_COMMAND);
        Phone.playIntro();

        options();
        // The cancel command is private, so it is read by reflection.
        Field cancel = CommandCanvas.class.getDeclaredField("cancelCommand");
        cancel.setAccessible(true);
        Phone.command((Command) cancel.get(game.canvas));
        Phone.shown(CommandCanvas.class);
        assertFalse(game.pausedByUser);
        // Copied to a final local so the anonymous condition can compare later values against it.
        final int time = game.stateTime;
        Phone.waitFor("the game going on", new Phone.Condition() {
            public boolean holds() {
                return Main.instance.stateTime > time;
            }
        });
    }
}
