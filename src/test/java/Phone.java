import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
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
                return Main.instance != null && Main.instance.loaded && display() != null
                        && current() == Main.instance.canvas && !Main.instance.suspended;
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
                        + ", phase " + m.phase + ", suspended " + m.suspended + ", shown " + current()));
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

    private static MIDletAccess access;
    private static DisplayAccess display;

    // looked up once, when the game has its display: MicroEmulator keeps the MIDlets' contexts
    // in a WeakHashMap that every lookup may change, not safe against several threads at once
    static DisplayAccess display() {
        if (display == null) {
            MIDletContext context = MIDletBridge.getMIDletContext(Main.instance);
            if (context != null && context.getMIDletAccess().getDisplayAccess() != null) {
                access = context.getMIDletAccess();
                display = access.getDisplayAccess();
            }
        }
        return display;
    }

    static MIDletAccess access() {
        display();
        return access;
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

    // keys reach the game on the emulator's event thread: held until the game shows it took them
    public static void holdUntil(int keyCode, String what, Condition done) throws InterruptedException {
        press(keyCode);
        waitFor(what, done);
        release(keyCode);
    }

    public static void fire() throws InterruptedException {
        hold(Main.instance.canvas.getKeyCode(Canvas.FIRE), 50);
    }

    // on the emulator's event thread, as its soft keys run commands, and not while the game
    // thread enters a state: MicroEmulator's soft-key menu is not safe against both changing the
    // commands at once, and its event thread dies of it
    public static void command(final Command command) throws InterruptedException {
        waitFor("a steady state", new Condition() {
            public boolean holds() {
                Main m = Main.instance;
                return m.requestedState == m.state && (m.frameCount >= 1 || m.suspended);
            }
        });
        final boolean[] done = new boolean[1];
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                display().commandAction(command, current());
                done[0] = true;
            }
        });
        waitFor(command.getLabel(), new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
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
        // the game thread enters state 1 one step before its first update starts the phase
        waitFor("playing", new Condition() {
            public boolean holds() {
                return Main.instance.phase == 1;
            }
        });
    }

    // back to the title with Exit, from a paused game: MicroEmulator's soft-key menu is not safe
    // against the game thread changing the commands while Exit changes them
    public static void toTitle() throws InterruptedException {
        if (Main.instance.state == 2) {
            waitForState(0); // the game over screen goes on to the title by itself
        }
        if (Main.instance.state != 0) {
            if (!Main.instance.pausedByUser) {
                command(Main.instance.pauseCommand);
                Thread.sleep(100);
            }
            command(Main.instance.exitCommand);
        }
        waitForState(0);
    }

    public static GameLogic logic() throws Exception {
        Field field = Main.class.getDeclaredField("logic");
        field.setAccessible(true);
        return (GameLogic) field.get(Main.instance);
    }
}
