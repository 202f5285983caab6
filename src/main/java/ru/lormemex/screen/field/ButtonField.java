package ru.lormemex.screen.field;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.lormemex.action.MenuItem;

public final class ButtonField extends Selectable {

	/**
	 * Selectable button whose click action is a menu item built from the link and URL arguments.
	 */
	public ButtonField(final String id, final String text, final String borderColor, final Vector rgbValues, final String linkType, final String linkId, final String linkText, final String linkUrl, final String url,
			final String backUrl, final boolean refreshAfter) {
		super(id, borderColor, rgbValues, linkType, linkId);
		action = MenuItem.create(text, linkText, linkUrl, url, backUrl, refreshAfter, null);
	}

	/**
	 * Adds nothing to the inherited painting.
	 */
	public final void paint(final Graphics graphics, final int offsetX, final int offsetY) {
		super.paint(graphics, offsetX, offsetY);
	}
}
