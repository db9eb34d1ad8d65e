// Stand-in for the device API com.nokia.mid.ui.DirectUtils, which no registry serves: its
// DirectGraphics draws through the MIDP 2.0 Graphics.drawRegion with the matching transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
			}
		};
	}

	// The device turns counter-clockwise, drawRegion clockwise.
	static int transform(int manipulation) {
		switch (manipulation) {
		case 90:
			return Sprite.TRANS_ROT270;
		case 180:
			return Sprite.TRANS_ROT180;
		case 270:
			return Sprite.TRANS_ROT90;
		case DirectGraphics.FLIP_HORIZONTAL:
			return Sprite.TRANS_MIRROR;
		case DirectGraphics.FLIP_VERTICAL:
			return Sprite.TRANS_MIRROR_ROT180;
		default:
			return Sprite.TRANS_NONE;
		}
	}
}
