// Stand-in for the Siemens game API's display light (a device vendor API no registry serves):
// the emulator has no backlight, so switching it does nothing.
package com.siemens.mp.game;

public class Light
{
	public static void setLightOn()
	{
	}

	public static void setLightOff()
	{
	}
}
