/*
 * Selectable field that carries a fixed array of menu items, copied in order from the given
 * vector; every element must be a MenuItem, or the cast throws ClassCastException.
 */
package ru.lormemex.screen.field;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.lormemex.action.MenuItem;

public final class ItemListField extends Selectable {

	public MenuItem[] items;

	public ItemListField(final String id, final String text, final Vector images, final String size, final String bgColor, final Vector menuItems) {
		super(id, text, images, size, bgColor);
		items = new MenuItem[menuItems.size()];
		for (int i = 0; i < menuItems.size(); i++) {
			items[i] = (MenuItem) menuItems.elementAt(i);
		}
	}

	public final void paint(final Graphics graphics, final int offsetX, final int offsetY) {
		super.paint(graphics, offsetX, offsetY);
	}
}
