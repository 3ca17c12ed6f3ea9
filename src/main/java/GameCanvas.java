/*
 * Adapts a plain canvas to the game delegate using Siemens device calls for images and backlight,
 * forwarding painting, show/hide notifications and key codes unchanged.
 */
import com.siemens.mp.game.Light;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements GameScreen
{
	private GameMidlet delegate;

	public Image loadImage(String resource)
	{
		try
		{
			// Returns null when the resource cannot be read, so callers must check the result.
			return com.siemens.mp.ui.Image.createImageWithoutScaling(resource);
		}
		catch (IOException ex)
		{
			return null;
		}
	}

	public void setLight(int level, int value)
	{
		// The level argument is ignored; any positive value switches the light on, and zero or
		// less switches it off.
		if (value > 0) Light.setLightOn();
		else Light.setLightOff();
	}

	public void setGame(GameMidlet delegate)
	{
		this.delegate = delegate;
	}

	public void onSizeChanged(int width, int height)
	{
	}

	public void paint(Graphics g)
	{
		this.delegate.paintFrame(g);
	}

	public void showNotify()
	{
		delegate.onShow();
	}

	public void hideNotify()
	{
		delegate.pauseOnHide();
	}

	public void keyPressed(int keyCode)
	{
		this.delegate.handleKeyPress(keyCode);
	}

	public void keyReleased(int keyCode)
	{
		this.delegate.handleKeyRelease(keyCode);
	}
}
