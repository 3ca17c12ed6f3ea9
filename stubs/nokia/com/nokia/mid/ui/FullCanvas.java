// Stand-in for the Nokia UI API's full-screen canvas (a device vendor API no registry serves):
// a plain MIDP 2.0 Canvas in full-screen mode, so the soft keys reach keyPressed.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
