import javax.microedition.lcdui.Image;

/**
 * The canvas of one kind of phone, as GameMidlet drives it.
 */
public interface GameScreen {

    void setGame(GameMidlet game);

    void onSizeChanged(int width, int height);

    Image loadImage(String path);
}
