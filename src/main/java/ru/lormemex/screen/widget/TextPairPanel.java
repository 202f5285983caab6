/*
 * Tiled panel that shows two wrapped text blocks, one above the other, centred within the panel.
 * Its menu holds the given items, followed by a back item unless one of them has alignment 3. Both
 * blocks are laid out once at construction, so their heights fix the vertical centring in paint.
 */
package ru.lormemex.screen.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.lormemex.action.BackItem;
import ru.lormemex.action.MenuItem;
import ru.lormemex.screen.field.TextBlock;

public final class TextPairPanel extends TiledPanel {

	public boolean enabled = true;
	public String messageId;
	public ru.lormemex.action.MenuItem[] items;
	private TextBlock titleItem;
	private TextBlock subtitleItem;
	private int contentWidth;
	private int contentHeight;

	public TextPairPanel(final int width, final int height, final String topColor, final String topText, final String bottomColor, final String bottomText, final String backText, final Vector menuItems,
			final String enabled, final String messageId) {
		super(width, height);
		// Only the exact string "0" disables the panel; any other value keeps it enabled, and a
		// null value throws.
		if (enabled.equals("0")) {
			this.enabled = false;
		}
		this.messageId = messageId;
		// Text takes three quarters of the panel width, e.g. 180 of 240, which leaves 30 pixels on
		// each side when centred.
		contentWidth = width * 3 / 4;
		titleItem = new TextBlock("", topText, null, "SMALLTEXT", topColor);
		subtitleItem = new TextBlock("", bottomText, null, "SMALLTEXT", bottomColor);
		titleItem.layout(contentWidth, true);
		subtitleItem.layout(contentWidth, true);
		contentHeight = titleItem.getHeight2() + subtitleItem.getHeight2();

		final BackItem backItem = new BackItem(backText, "center", null, null);
		final Vector allItems = new Vector();
		boolean hasReturn = false;
		for (int i = 0; i < menuItems.size(); i++) {
			if (((MenuItem) menuItems.elementAt(i)).getAlign() == 3) {
				hasReturn = true;
			}
			allItems.addElement(menuItems.elementAt(i));
		}
		if (!hasReturn) {
			allItems.addElement(backItem);
		}
		items = new MenuItem[allItems.size()];
		for (int i = 0; i < allItems.size(); i++) {
			items[i] = (MenuItem) allItems.elementAt(i);
		}
	}

	public final void paint(final Graphics graphics, final int offsetX, final int offsetY) {
		super.paint(graphics, offsetX, offsetY);
		final int x = offsetX + (width2 - contentWidth) / 2;
		final int y = offsetY + (height2 - contentHeight) / 2;
		titleItem.paint(graphics, x, y);
		final int y2 = y + titleItem.getHeight2();
		subtitleItem.paint(graphics, x, y2);
	}
}
