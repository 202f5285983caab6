/*
 * Stand-in for the phone: Sony Ericsson's display mode control, which turns the video to full
 * screen.
 */
package com.sonyericsson.media.control;

import javax.microedition.media.Control;

public interface DisplayModeControl extends Control {
	void setDisplayMode(int mode);
}
