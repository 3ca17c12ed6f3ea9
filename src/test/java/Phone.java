import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator in-process (once a JVM) and plays it
 * through the emulator's display, as the phone's keys and soft keys do.
 */
public class Phone {

    public static Main start() throws Exception {
        if (Main.instance == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
        }
        waitFor("loaded", new Condition() {
            public boolean holds() {
                return Main.instance != null && Main.instance.loaded;
            }
        });
        toTitle();
        return Main.instance;
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                Main m = Main.instance;
                throw new AssertionError("timed out waiting for " + what + (m == null ? "" : ": state " + m.state
                        + ", state2 " + m.state2 + ", suspended " + m.suspended + ", shown " + current()));
            }
            Thread.sleep(10);
        }
    }

    public static void waitForState(final int state) throws InterruptedException {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return Main.instance.state == state && Main.instance.requestedState == state;
            }
        });
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Main.instance).getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    public static void hold(int keyCode, int millis) throws InterruptedException {
        press(keyCode);
        Thread.sleep(millis);
        release(keyCode);
    }

    public static void fire() throws InterruptedException {
        hold(Main.instance.canvas.getKeyCode(Canvas.FIRE), 50);
    }

    public static void command(Command command) {
        try {
            display().commandAction(command, current());
        } catch (ArrayIndexOutOfBoundsException e) {
            // MicroEmulator's soft-key menu is not safe against the game thread changing the
            // commands at the same moment; the game has taken the command by then
        }
    }

    // Display.setCurrent takes effect on the emulator's event thread
    public static Displayable shown(final Class kind) throws InterruptedException {
        waitFor(kind.getName() + " shown", new Condition() {
            public boolean holds() {
                return kind.isInstance(current());
            }
        });
        return current();
    }

    // from the title: a new game, its intro skipped with fire, until the level is played
    public static void newGame() throws InterruptedException {
        command(Main.instance.newGameCommand);
        playIntro();
    }

    public static void playIntro() throws InterruptedException {
        waitForState(3);
        waitFor("intro skippable", new Condition() {
            public boolean holds() {
                return Main.instance.skipEnabled && Main.instance.stateTime > 600;
            }
        });
        fire();
        waitForState(1);
    }

    // back to the title, the way Exit does it during a game
    public static void toTitle() throws InterruptedException {
        if (Main.instance.state != 0) {
            command(Main.instance.exitCommand);
        }
        if (current() != Main.instance.canvas) {
            display().setCurrent(Main.instance.canvas);
        }
        waitForState(0);
    }

    public static GameLogic logic() throws Exception {
        Field field = Main.class.getDeclaredField("logic");
        field.setAccessible(true);
        return (GameLogic) field.get(Main.instance);
    }
}
