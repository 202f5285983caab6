package ru.lormemex.screen.field;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.lormemex.action.MenuItem;

public final class ButtonField extends Selectable {

	/**
	 * Selectable button whose click action is a menu item built from its type, value, number and
	 * SMS targets.
	 */
	public ButtonField(final String id, final String type, final String text, final Vector images, final String size, final String bgColor, final String value, final String number, final String sendOk,
			final String sendFail, final boolean reload) {
		super(id, text, images, size, bgColor);
		action = MenuItem.create(type, value, number, sendOk, sendFail, reload, null);
	}

	/**
	 * Adds nothing to the inherited painting.
	 */
	public final void paint(final Graphics graphics, final int offsetX, final int offsetY) {
		super.paint(graphics, offsetX, offsetY);
	}
}
