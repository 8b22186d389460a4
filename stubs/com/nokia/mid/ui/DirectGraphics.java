/*
 * Omits the real interface's other constants and methods.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone vendor's DirectGraphics (no registry serves it): only what the game
 * calls, a drawImage that can mirror the image.
 */
public interface DirectGraphics {

	int FLIP_HORIZONTAL = 8192;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
