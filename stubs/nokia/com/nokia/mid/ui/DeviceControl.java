// Stand-in for the Nokia UI API's device control (a device vendor API no registry serves):
// the emulator has no backlight, so setting it does nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int num, int level)
	{
	}
}
