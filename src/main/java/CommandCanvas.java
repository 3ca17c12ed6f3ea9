/*
 * Adapts a full-screen canvas to the game delegate: painting, show/hide notifications and key
 * events are forwarded to it, with the middle soft key translated to the fire key. Because a
 * full-screen canvas shows no commands, commands are kept in a priority-ordered vector and offered
 * through an "Options" list opened by the left or right soft key. A selection in that list maps
 * the chosen index back to the command at the same position and passes it to the registered
 * listener, after the previous screen is restored. The menuOpen flag and the delegate's
 * pauseOnHideEnabled flag decide whether hiding the canvas pauses the game.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class CommandCanvas extends FullCanvas implements GameScreen, CommandListener
{
	private GameMidlet delegate;
	private Vector commands = new Vector();
	private CommandListener commandListener;
	/**
	 * Added to every options list, so closing the menu without forwarding a command is always
	 * possible.
	 */
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 10);
	private Displayable previousDisplayable;
	private List optionsList;
	/**
	 * True from the moment the options list is built until a command on it is handled; it tells
	 * hideNotify that the canvas was hidden by the menu.
	 */
	private boolean menuOpen;

	private long shownAt;
	private boolean active = false;

	public void setLight(int level, int value)
	{
		DeviceControl.setLights(level, value);
	}

	public Image loadImage(String resource)
	{
		try
		{
			return Image.createImage(resource);
		}
		catch (Exception ex)
		{
			return null;
		}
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
		shownAt = System.currentTimeMillis();
	}

	public void hideNotify()
	{
		// pauseOnHideEnabled is true only around the pauseOnHide call and only when the menu is
		// not open, so replacing the canvas with the options list does not count as a pause
		// request here; it is reset to false afterwards.
		delegate.pauseOnHideEnabled = false;
		if (!menuOpen) {
			delegate.pauseOnHideEnabled = true;
		}

		delegate.pauseOnHide();

		delegate.pauseOnHideEnabled = false;
	}

	public void keyPressed(int keyCode)
	{
		Display d = Display.getDisplay(this.delegate);
		Displayable currentDisplayable = d.getCurrent();

		// Left/right soft keys open the options menu
		if ((keyCode == -6 || keyCode == -7) && currentDisplayable != optionsList)
		{
			showOptionsMenu();
		}
		// Middle soft key acts as the fire key
		else if (keyCode == -5 && currentDisplayable != optionsList)
		{
			// The middle soft key is reported to the game as the device's fire key code, so game
			// logic only has to handle FIRE.
			this.delegate.handleKeyPress(this.delegate.canvas.getKeyCode(Canvas.FIRE));
		}
		else
		{
			this.delegate.handleKeyPress(keyCode);
		}
	}

	public void keyReleased(int keyCode)
	{
		Display d = Display.getDisplay(this.delegate);
		Displayable currentDisplayable = d.getCurrent();

		if (keyCode == -5 && currentDisplayable != optionsList)
		{
			this.delegate.handleKeyRelease(this.delegate.canvas.getKeyCode(Canvas.FIRE));
		}
		else
		{
			this.delegate.handleKeyRelease(keyCode);
		}
	}

	/**
	 * Keeps the vector sorted by ascending priority: the new command goes before the first one
	 * whose priority is equal or higher, so among equal priorities the newest comes first.
	 * Example: priorities [1, 3] plus a new 3 give [1, new 3, old 3]; a new 5 is appended.
	 */
	public void addCommand(Command cmd)
	{
		for (int i = 0; i < commands.size(); i++)
		{
			Command existing = (Command) commands.elementAt(i);
			if (existing.getPriority() >= cmd.getPriority())
			{
				commands.insertElementAt(cmd, i);
				return;
			}
		}
		commands.addElement(cmd);
	}

	public void removeCommand(Command cmd)
	{
		commands.removeElement(cmd);
	}

	public void setCommandListener(CommandListener l)
	{
		this.commandListener = l;
	}

	public void commandAction(Command c, Displayable d)
	{
		// The menu closes for every command, Cancel included; only selection or Back forwards a
		// command to the listener.
		delegate.pauseOnHideEnabled = false;

		menuOpen = false;
		delegate.onShow();

		Display.getDisplay(delegate).setCurrent(previousDisplayable);

		if (c == List.SELECT_COMMAND || c == delegate.backCommand)
		{
			// The list index equals the command's vector index because showOptionsMenu appends
			// labels in vector order; a negative index means an empty or unselected list.
			if (commandListener != null && optionsList.getSelectedIndex() >= 0)
			{
				commandListener.commandAction((Command) commands.elementAt(optionsList.getSelectedIndex()), d);
			}
		}
	}

	public void showOptionsMenu()
	{
		// Set before setCurrent so that the hideNotify triggered by the screen change sees the
		// menu as open.
		menuOpen = true;

		Display d = Display.getDisplay(this.delegate);
		Displayable currentDisplayable = d.getCurrent();
		optionsList = new List("Options", List.IMPLICIT);

		for (int i = 0; i < commands.size(); i++)
		{
			optionsList.append(((Command) commands.elementAt(i)).getLabel(), null);
		}

		optionsList.addCommand(delegate.backCommand);
		optionsList.addCommand(cancelCommand);
		optionsList.setCommandListener(this);
		// Stored so commandAction can return to whichever screen was showing, not necessarily this
		// canvas.
		previousDisplayable = currentDisplayable;
		Display.getDisplay(delegate).setCurrent(optionsList);

		delegate.pauseOnHideEnabled = false;
		delegate.pauseOnHide();
	}
}
