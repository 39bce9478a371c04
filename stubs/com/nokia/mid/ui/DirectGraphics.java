package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API: drawing beyond MIDP Graphics.
 */
public interface DirectGraphics
{
	/**
	 * Draws img turned counter-clockwise by manipulation degrees: 0, 90, 180 or 270.
	 */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
