package ru.lormemex.screen.field;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text block that a list can select. Selected, it paints in the view's selection colours.
 */
public class Selectable extends TextBlock {

	protected int selectedColor;
	private int selectedTextColor;

	public Selectable(final String id, final String content, final Vector imageList, final String size, final String colorHex) {
		super(id, content, imageList, size, colorHex);
	}

	/**
	 * Both colours are hex without a prefix, e.g. "000000" and "FFFFFF".
	 */
	public final void setValue(final String backColorHex, final String textColorHex) {
		// Radix 16 only: a '#' prefix throws NumberFormatException. Until this runs, both colours
		// are 0.
		selectedColor = Integer.valueOf(backColorHex, 16).intValue();
		selectedTextColor = Integer.valueOf(textColorHex, 16).intValue();
	}

	public void paint(final Graphics graphics, final int offsetX, final int offsetY) {
		// Unselected, the block paints in its own colours through TextBlock.
		if (selected) {
			drawContents(graphics, offsetX, offsetY, selectedColor, selectedTextColor, true);
		} else {
			super.paint(graphics, offsetX, offsetY);
		}
	}
}
