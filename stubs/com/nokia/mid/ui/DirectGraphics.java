/*
 * Stand-in for the phone maker's UI extension (com.nokia.mid.ui), which no registry serves.
 * The game only holds one; none of its drawing calls are used.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

	final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}
}
