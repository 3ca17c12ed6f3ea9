/*
 * Plain Canvas implementation of GameScreen that hands painting, show and hide notifications and
 * key presses to the GameMidlet passed to setGame, so setGame must run before the first event
 * arrives.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends Canvas implements GameScreen {

    private GameMidlet game;

    /**
     * Returns null rather than throwing when the image cannot be created from the path.
     */
    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public void onSizeChanged(int width, int height) {
    }

    public void setGame(GameMidlet game) {
        this.game = game;
    }

    public void paint(Graphics g) {
        game.paintFrame(g);
    }

    public void showNotify() {
        game.onShow();
    }

    public void hideNotify() {
        game.pauseOnHide();
    }

    public void keyPressed(int keyCode) {
        game.handleKeyPress(keyCode);
    }

    public void keyReleased(int keyCode) {
        game.handleKeyRelease(keyCode);
    }
}
