/*
 * Stacks child rows like ListContainer but passes scrolling and taps to its ArrowScrollStrip
 * children and never reports a selection of its own; title is only stored for callers.
 */
package ru.lormemex.ui.list;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.lormemex.screen.Widget;

final public class GroupPanel extends ListContainer {
	public String title;

	public GroupPanel(Vector fields, String color, String title) {
		super(fields, color);
		this.title = title;
	}

	public final void scrollChildren(boolean forward, boolean noAnimation, boolean longDistance) {
		for (int i = 0; i < items.length; i++)
			if (items[i] instanceof ArrowScrollStrip)
				((ArrowScrollStrip) items[i]).scrollSelection(forward, noAnimation, longDistance);
	}

	public final void relayout() {
		super.layoutItems(false);
	}

	public final void paint(Graphics g, int offsetX, int offsetY) {
		super.paint(g, offsetX, offsetY);
	}

	public final boolean hasSelection() {
		return false;
	}

	/**
	 * itemOffsets comes from layoutItems, so a layout must run first; y is made relative to the
	 * found row before the strip tests it, and taps on other children give null.
	 */
	public final Widget findItemAt(int x, int y) {
		int i;
		for (i = 0; i < items.length;) {
			if (i == items.length - 1)
				break;
			if (y >= itemOffsets[i] && y <= itemOffsets[i + 1])
				break;
			i++;
		}

		if (items[i] instanceof ArrowScrollStrip)
			return ((ArrowScrollStrip) items[i]).findItemAt(x, y - itemOffsets[i]);

		return null;
	}
}
