/*
 * Holds several menu items under one slot and exposes only the one in selected: size, painting and
 * perform all go to that item, and with nothing selected the group is zero-sized and inert.
 */
package ru.lormemex.action;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// хранит действия по их цели и делегирует
// отрисовку и выполнение выбранному действию
public final class MenuGroup extends MenuItem {
	public Hashtable itemsByTarget;
	public MenuItem selected = null;
	
	public final int getHeight() {
		if (this.selected != null) return this.selected.getHeight();
		else return 0;
	}

	public final int getWidth() {
		if (this.selected != null) return this.selected.getWidth();
		else return 0;
	}
	

	public MenuGroup(String align, Vector items) {
		super("", align, null, null);
		
		// Keyed by each item's target, so items need non-null targets because Hashtable rejects
		// null keys, and a later item with a repeated target replaces the earlier one.
		this.itemsByTarget = new Hashtable(items.size());
		
		for (int i = 0; i < items.size(); i++) {
			this.itemsByTarget.put(((MenuItem) items.elementAt(i)).target, items.elementAt(i));
		}
	}

	public final void perform() {
		if (this.selected != null) this.selected.perform();
	}

	public final void paint(Graphics g) {
		if (this.selected != null) this.selected.paint(g);
	}

	public final void applyParams(Vector args) {
		// nothing
	}	
}
