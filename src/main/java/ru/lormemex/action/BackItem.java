package ru.lormemex.action;

import java.util.Vector;

/**
 * The "fire" item. The form gives it its meaning (run the selected item's action, close the
 * message, or toggle the video view), so by itself it does nothing.
 */
public final class BackItem extends MenuItem {
	public BackItem(String style, String align, String text, String target) {
		super(style, align, text, target);
	}

	/**
	 * Empty: the form acts on a fire item itself, so calling this must do nothing.
	 */
	public final void perform() {
		// nothing
	}

	/**
	 * No placeholders are filled, so the parsed text stays as it is.
	 */
	public final void applyParams(Vector args) {
		// nothing
	}
}
