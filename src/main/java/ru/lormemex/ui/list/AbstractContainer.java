/*
 * Holds a fixed array of child widgets copied from a Vector, tracks one selected index into it and
 * paints a solid background, while subclasses supply hit testing, navigation and activation. The
 * index is -1 when nothing is selected, and the methods that move it also keep each widget's own
 * selected flag in step.
 */
package ru.lormemex.ui.list;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.lormemex.screen.Widget;
import ru.lormemex.screen.ToggleImage;
import ru.lormemex.screen.field.Selectable;
import ru.lormemex.screen.field.TextInputField;

public abstract class AbstractContainer extends Widget {
	protected int firstSelectable;
	protected int lastSelectable;
	protected Widget[] items;
	protected int selectedIndex;
	protected int color;

	/**
	 * The colour is parsed as hexadecimal, so "FFFFFF" gives 0xFFFFFF; a null colour gives 0, and
	 * a non-hex string makes Integer.valueOf throw NumberFormatException.
	 */
	public AbstractContainer(String name, Vector fields, String color) {
		super(name);
		if (color != null)
			this.color = Integer.valueOf(color, 16).intValue();
		else
			this.color = 0;

		items = new Widget[fields.size()];
		for (int i = 0; i < fields.size(); i++)
			items[i] = (Widget) fields.elementAt(i);
	}

	public AbstractContainer(Vector fields, String color) {
		this("", fields, color);
	}

	public final int getItemCount() {
		return items.length;
	}

	/**
	 * Each TextInputField child adds label::text, with ** between entries, so two fields give
	 * "A::x**B::y"; other children are skipped, and none at all gives an empty string.
	 */
	public final String getSummary() {
		StringBuffer result = new StringBuffer();
		int i = 0;

		while (i < items.length) {
			if (items[i] instanceof TextInputField) {
				if (result.length() > 0)
					result.append("**");
				result.append(
						((TextInputField) items[i]).getLabel()).append("::").append(((TextInputField) items[i]).getText());
			}

			i++;
		}

		return result.toString();
	}

	/**
	 * A null key picks firstSelectable without setting its flag; otherwise the first Selectable or
	 * ToggleImage whose text equals the key is picked and flagged, and no match leaves -1.
	 */
	public final void selectByKey(String key) {
		selectedIndex = -1;
		if (key == null) {
			selectedIndex = firstSelectable;
		} else {
			for (int i = 0; i < items.length; i++) {
				if (items[i] instanceof Selectable || items[i] instanceof ToggleImage) {
					if (items[i].text.equals(key)) {
						selectedIndex = i;
						break;
					}
				}
			}

			if (selectedIndex != -1) {
				items[selectedIndex].selected = true;
			}
		}
	}

	public final void transferSelection(int from, int to) {
		items[from].selected = false;
		items[to].selected = true;
		selectedIndex = to;
	}

	public final Widget getSelectedItem() {
		if (selectedIndex == -1)
			return null;

		return items[selectedIndex];
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public abstract Widget findItemAt(int x, int y);

	public abstract boolean hasSelectableItems();

	public abstract void activate(boolean reversed);

	public abstract boolean hasSelection();

	public abstract void navigate(boolean forward, boolean noAnimation);

	public void paint(Graphics g, int offsetX, int offsetY) {
		// Fill background with current colour
		g.setColor(this.color);
		g.fillRect(offsetX, offsetY, width, height);
	}
}
