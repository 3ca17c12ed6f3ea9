import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet with the Siemens stand-in on the class path: GameCanvas, images through the Siemens call. */
public class SiemensCanvasTest {

    @Test
    public void theSiemensCanvasRunsTheGame() throws Exception {
        Main game = Phone.start();
        assertTrue(game.canvas instanceof GameCanvas);
        assertNotNull(GameMidlet.platform.loadImage("/t1.png"));
        Phone.newGame();
        Phone.holdUntil('6', "walking right", MidletTest.walksRight());
    }
}
