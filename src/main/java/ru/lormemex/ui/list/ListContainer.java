/*
 * Stacks children vertically at full width, with offsets recorded by layoutItems for hit testing
 * and with paint drawing them in the same order. moveSelection and findItemAt move the selection
 * only onto Selectable children, whose first and last indices are found at construction.
 * AnimatedImage children are collected once so their threads can be started and stopped together.
 */
package ru.lormemex.ui.list;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.lormemex.screen.AnimatedImage;
import ru.lormemex.screen.Widget;
import ru.lormemex.screen.field.Selectable;

public abstract class ListContainer extends AbstractContainer {
	protected int[] itemOffsets;
	private AnimatedImage[] workers;

	public ListContainer(String name, Vector fields, String color) {
		super(name, fields, color);
		// Both bounds stay -1 when no child is Selectable, which hasSelectableItems relies on.
		lastSelectable = -1;
		firstSelectable = -1;
		workers = null;

		for (int i = items.length - 1; i >= 0; i--) {
			if (items[i] instanceof Selectable) {
				lastSelectable = i;
				break;
			}
		}

		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof Selectable) {
				firstSelectable = i;
				break;
			}
		}

		Vector animatedItems = new Vector();
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof AnimatedImage) {
				animatedItems.addElement(items[i]);
			}
		}
		// workers stays null when there are no animated children, and both worker methods check
		// for that.
		if (animatedItems.size() > 0) {
			workers = new AnimatedImage[animatedItems.size()];
			for (int i = 0; i < workers.length; i++) {
				workers[i] = (AnimatedImage) animatedItems.elementAt(i);
			}
		}
	}

	public ListContainer(Vector fields, String color) {
		this("", fields, color);
	}

	public final void propagateValue(String backColorHex, String textColorHex) {
		for (int i = 0; i < items.length; i++)
			if (items[i] instanceof Selectable)
				((Selectable) items[i]).setValue(backColorHex, textColorHex);
	}

	public boolean hasSelectableItems() {
		if (lastSelectable != -1) {
			return true;
		} else {
			return false;
		}
	}

	public void activate(boolean reversed) {
		selectedIndex = firstSelectable;
		if (selectedIndex != -1) {
			items[selectedIndex].selected = true;
		}
	}

	/**
	 * Heights are rebuilt from zero: expandDirection reserves ScrollList.scrollBarWidth, nested
	 * ListContainers get the width and lay out their own children, and itemOffsets[i] is the sum
	 * of the heights above item i. Heights 20, 30 and 10 give offsets 0, 20 and 50 and a height of
	 * 60.
	 */
	public final void layoutItems(boolean expandDirection) {
		height = 0;
		int delta = 0;
		if (expandDirection)
			delta = ScrollList.scrollBarWidth;

		itemOffsets = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof ListContainer) {
				((ListContainer) items[i]).setWidth(width - delta);
				((ListContainer) items[i]).layoutItems(false);
			} else {
				items[i].setSize(width - delta, 0);
			}
			height += items[i].getHeight2();
			if (i > 0)
				itemOffsets[i] = itemOffsets[i - 1] + items[i - 1].getHeight2();
		}
	}

	/**
	 * forward moves towards lower indices, to the nearest Selectable child; with none in that
	 * direction the selection stays, and selectedIndex must already be a valid index.
	 */
	public void moveSelection(boolean forward) {
		int movedIndex = selectedIndex;
		if (forward) {
			for (int i = selectedIndex - 1; i >= 0; i--) {
				if (items[i] instanceof Selectable) {
					movedIndex = i;
					break;
				}
			}
		} else {
			for (int i = selectedIndex + 1; i < items.length; i++) {
				if (items[i] instanceof Selectable) {
					movedIndex = i;
					break;
				}
			}
		}
		items[selectedIndex].selected = false;
		items[movedIndex].selected = true;
		selectedIndex = movedIndex;
	}

	public void navigate(boolean forward, boolean noAnimation) {
		moveSelection(forward);
	}

	/**
	 * Any running worker is told to stop, and to clear its frames on exit if clearOnExit is set.
	 */
	public final void stopWorkers(boolean clearOnExit) {
		if (workers != null) {
			for (int i = 0; i < workers.length; i++) {
				workers[i].clearOnExit = clearOnExit;
				workers[i].stopped = true;
			}
		}
	}

	public final void startWorkers() {
		if (workers != null) {
			for (int i = 0; i < workers.length; i++) {
				AnimatedImage worker = workers[i];
				worker.stopped = false;
				worker.clearOnExit = false;
				// Each call starts new threads, which the ones before give way to, and rewinds the
				// frames to 0.
				worker.currentFrame = 0;
				(worker.runner = new Thread(worker)).start();
			}
		}
	}

	/**
	 * The row under y is found from itemOffsets, with the last row as fallback. A tap on a
	 * Selectable other than the selected one moves the selection and returns null, while a tap on
	 * the selected one returns it, so a first tap selects and a second acts.
	 */
	public Widget findItemAt(int x, int y) {
		if (y > this.height)
			return null;
		int i;
		for (i = 0; i < items.length;) {
			if (i == items.length - 1)
				break;
			if (y >= itemOffsets[i] && y <= itemOffsets[i + 1])
				break;
			i++;
		}

		if (!(items[i] instanceof Selectable))
			return null;

		if (i == selectedIndex)
			return items[i];

		items[selectedIndex].selected = false;
		items[i].selected = true;
		selectedIndex = i;
		return null;

	}

	/**
	 * Children are drawn top to bottom at the same running heights that layoutItems stores as
	 * offsets.
	 */
	public void paint(Graphics g, int offsetX, int offsetY) {
		super.paint(g, offsetX, offsetY);

		int y = offsetY;
		for (int i = 0; i < items.length; i++) {
			items[i].paint(g, offsetX, y);
			y += items[i].getHeight2();
		}

	}
}
