// Stand-in for the device API com.nokia.mid.ui.DirectGraphics, which no registry serves: only
// the image drawing with a rotation (90, 180, 270 counter-clockwise) or a flip that the games call.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
