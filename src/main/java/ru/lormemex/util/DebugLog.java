package ru.lormemex.util;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * The player's log: append collects text, print adds a line and writes it to standard output.
 */
public final class DebugLog {
	public Display display;
	public Canvas canvas;
	public boolean enabled;
	private StringBuffer text = new StringBuffer();

	public final void append(String s) {
		text.append(s);
	}

	/**
	 * The buffer gets the line with "\n"; println adds its own on standard output.
	 */
	public final void print(String line) {
		append(line + "\n");
		System.out.println(line);
	}
}
