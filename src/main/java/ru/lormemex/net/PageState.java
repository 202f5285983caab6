package ru.lormemex.net;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * One downloaded part of a broadcast: its video, preview picture and texts, and its player.
 */
public final class PageState {
	public Image image;
	public byte[] data;
	public String text;
	/**
	 * Matched against a menu item's target to pick the soft key that serverInfo fills.
	 */
	public String type;
	/**
	 * Values split on "@@@" that fill {1}, {2}... of that soft key.
	 */
	public String serverInfo;
	public boolean rotated;
	public boolean realized;
	public Player player;
	public VideoControl videoControl;
}
