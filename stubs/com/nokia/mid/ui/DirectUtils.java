package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone's Nokia UI API: DirectGraphics over a MIDP Graphics, turning images with
 * the Sprite transforms of drawRegion.
 */
public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawImage(Image img, int x, int y, int anchor, int manipulation)
			{
				// Sprite turns clockwise, so 90 degrees counter-clockwise is its 270.
				int transform = Sprite.TRANS_NONE;
				// Other values, including the real API's flip flags, draw unturned in this stub.
				if (manipulation == 90)
					transform = Sprite.TRANS_ROT270;
				else if (manipulation == 180)
					transform = Sprite.TRANS_ROT180;
				else if (manipulation == 270)
					transform = Sprite.TRANS_ROT90;
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
