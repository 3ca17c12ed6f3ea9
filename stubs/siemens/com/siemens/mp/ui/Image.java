// Stand-in for the Siemens UI API's image loader (a device vendor API no registry serves):
// loads the resource through MIDP's own Image, which never scales it either.
package com.siemens.mp.ui;

import java.io.IOException;

public class Image
{
	public static javax.microedition.lcdui.Image createImageWithoutScaling(String name) throws IOException
	{
		return javax.microedition.lcdui.Image.createImage(name);
	}
}
