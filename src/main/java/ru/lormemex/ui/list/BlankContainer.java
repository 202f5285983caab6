/*
 * White container that paints its children through ListContainer but reports nothing selectable
 * and ignores activation, navigation and taps.
 */
package ru.lormemex.ui.list;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.lormemex.screen.Widget;

final public class BlankContainer extends ListContainer {

	public BlankContainer(String name, Vector fields) {
		super(name, fields, "FFFFFF");
	}

	public final void paint(Graphics g, int offsetX, int offsetY) {
		super.paint(g, offsetX, offsetY);
	}

	public final boolean hasSelectableItems() {
		return false;
	}

	public final boolean hasSelection() {
		return false;
	}

	public final void activate(boolean reversed) {
	}

	public final void moveSelection(boolean forward) {
	}

	public final void navigate(boolean forward, boolean noAnimation) {
	}

	public final Widget findItemAt(int x, int y) {
		return null;
	}
}
