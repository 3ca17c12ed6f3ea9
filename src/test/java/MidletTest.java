import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** The MIDlet on a plain MIDP 2.0 phone (no vendor stand-in), played through the emulator. */
public class MidletTest {

    private Main game;

    @Before
    public void title() throws Exception {
        game = Phone.start();
    }

    @Test
    public void startsToTheTitleOnThePlainCanvas() throws Exception {
        assertTrue(game.canvas instanceof GameCanvas2);
        assertSame(game.canvas, Phone.current());
        assertEquals(100, game.loadProgress);
    }

    @Test
    public void fireStartsLevelOne() throws Exception {
        Phone.waitFor("title shown", new Phone.Condition() {
            public boolean holds() {
                return Main.instance.stateTime > 600;
            }
        });
        Phone.fire();
        Phone.waitForState(3);
        assertEquals(3, game.countdown);
        Phone.playIntro();
        assertEquals(0, game.stepCount);
        assertEquals(1, game.state2);
        assertTrue(Phone.logic().hasLives);
    }
}
