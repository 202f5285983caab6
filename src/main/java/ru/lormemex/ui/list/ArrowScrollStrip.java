/*
 * Shows ImageTab children as one horizontal row between two arrow images, scrolled by a pixel
 * offset, with the selected tab's label drawn beneath the row. Tab positions are precomputed as
 * running x offsets in content coordinates, and viewportWidth stays 0 until setWidth subtracts the
 * arrows from the width. Navigation runs through scrollSelection, which scrolls and may move the
 * selection, and each change of selection there starts a FocusTimer that acts on the tab if it is
 * still selected later.
 */
package ru.lormemex.ui.list;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.lormemex.MainMidlet;
import ru.lormemex.config.ImageCache;
import ru.lormemex.screen.EmptyPanel;
import ru.lormemex.screen.ImageTab;
import ru.lormemex.screen.MainCanvas;
import ru.lormemex.screen.Widget;

public final class ArrowScrollStrip extends AbstractContainer {
	private int contentWidth = 0;
	private int rowHeight = 0;
	/**
	 * Left edge of each tab in content coordinates; its screen x is this value minus scrollOffset
	 * plus the left arrow width.
	 */
	private int[] itemOffsets;
	/**
	 * Pixels of content scrolled off to the left; each scroll step clamps it to the range 0 to
	 * max(0, contentWidth - viewportWidth).
	 */
	private int scrollOffset = 0;
	private int viewportWidth = 0;
	private Image leftArrowImage;
	private Image rightArrowImage;
	/**
	 * Returned by findItemAt for taps on the left and right arrows.
	 */
	private EmptyPanel leftTarget = new EmptyPanel(true);
	private EmptyPanel rightTarget = new EmptyPanel(false);

	public ArrowScrollStrip(String color, Vector fields, String initTabName) {
		super(fields, color);
		selectedIndex = -1;
		itemOffsets = new int[items.length];

		// Example: tab widths 40, 60 and 50 give offsets 0, 40 and 100 and a contentWidth of 150;
		// the tab whose text equals initTabName is selected, else the first tab.
		for (int i = 0; i < fields.size(); i++) {
			itemOffsets[i] = contentWidth;
			contentWidth += ((ImageTab) fields.elementAt(i)).getWidth2();
			rowHeight = Math.max(rowHeight, ((ImageTab) fields.elementAt(i)).getHeight2());
			ImageTab tab = (ImageTab) fields.elementAt(i);
			if (tab.text.equals(initTabName)) {
				selectedIndex = i;
			}
		}

		if (selectedIndex == -1 && fields.size() > 0)
			selectedIndex = 0;

		items[selectedIndex].selected = true;
		System.out.println(selectedIndex + " eto currentActive bleatb");
		leftArrowImage =
				ImageCache.getInstance().getImage(3);
		rightArrowImage =
				ImageCache.getInstance().getImage(4);

		// The row is as high as the tallest tab or arrow, the arrows with padding.
		rowHeight = Math.max(Math.max(leftArrowImage.getHeight() + 2 * MainCanvas.paddingY, rightArrowImage.getHeight() + 2 * MainCanvas.paddingY), rowHeight);
	}

	/**
	 * A tab counts as on screen at this offset as follows: at offset 0 its left edge must lie in
	 * the left half of the viewport, at the largest offset its right edge must pass the centre
	 * while its left edge is inside, and in between it must straddle the centre. With
	 * viewportWidth 100 and offset 40, a tab at 70 of width 30 gives 30 < 50 and 60 > 50, so it
	 * counts.
	 */
	private boolean isItemVisible(int index, int offset) {
		if (offset == 0) {
			if ((itemOffsets[index] - offset < viewportWidth / 2) && (itemOffsets[index] - offset >= 0))
				return true;
			else
				return false;
		} else {
			if (offset == Math.max(0, contentWidth - viewportWidth)) {
				if ((itemOffsets[index] + items[index].getWidth2() - offset > viewportWidth / 2) && (itemOffsets[index] - offset <= viewportWidth))
					return true;
				else
					return false;
			} else {
				if ((itemOffsets[index] - offset < viewportWidth / 2) && (itemOffsets[index] + items[index].getWidth2() - offset > viewportWidth / 2))
					return true;
				else
					return false;
			}
		}
	}

	public final boolean hasSelectableItems() {
		if (items.length > 0)
			return true;
		else
			return false;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Selects the first tab whatever reversed is, without scrolling and without starting a
	 * FocusTimer.
	 */
	public final void activate(boolean reversed) {
		items[selectedIndex].selected = false;
		selectedIndex = 0;
		items[selectedIndex].selected = true;
	}

	/**
	 * forward heads towards lower indices and smaller offsets. Without longDistance it only
	 * scrolls by the selected tab's width and keeps the selection; with it, the step is the mean
	 * width of the selected tab and its neighbour in the direction of travel, and the selection
	 * may change.
	 */
	public final void scrollSelection(boolean forward, boolean noAnimation, boolean longDistance) {
		int selPos = selectedIndex;
		int amount = 0;
		if (!longDistance) {
			if (selectedIndex != -1) {
				amount = items[selectedIndex].getWidth2();
			}
		} else {
			if (selectedIndex != -1) {
				if (forward) {
					if (selectedIndex != 0) {
						// Example: widths 40 and 60 give a step of 50.
						amount = (items[selectedIndex].getWidth2() + items[selectedIndex - 1].getWidth2()) / 2;
					}
				} else if (selectedIndex != items.length - 1) {
					amount = (items[selectedIndex].getWidth2() + items[selectedIndex + 1].getWidth2()) / 2;
				}
			}
		}

		if (!longDistance) {
			if (forward) {
				this.scrollOffset = Math.max(this.scrollOffset - amount, 0);
			} else {
				this.scrollOffset = Math.min(this.scrollOffset + amount, Math.max(0, contentWidth - viewportWidth));
			}
		} else {
			int updatedIndex = -1;
			// If the selected tab is not visible, the neighbour lying towards the viewport centre
			// is taken at once without scrolling, but only when that neighbour is in the direction
			// of travel.
			if (this.selectedIndex == -1 || isItemVisible(this.selectedIndex, this.scrollOffset)) {
			}

			else if (this.itemOffsets[this.selectedIndex] < this.scrollOffset + ((this.viewportWidth - this.items[this.selectedIndex].getWidth2()) / 2)) {
				if (!forward) {
					if (this.selectedIndex != items.length - 1) {
						updatedIndex = this.selectedIndex + 1;
					}
				}
			} else if (forward) {
				if (this.selectedIndex != 0) {
					updatedIndex = this.selectedIndex - 1;
				}
			}

			// Every break out of this block skips the selection swap at its end, which is reached
			// only when updatedIndex holds a neighbour and no scrolling branch took over.
			move: {
				// Otherwise step from the current selection, wrapping around or scrolling as needed
				if (updatedIndex == -1) {
					if (forward) {
						// At an end that is fully scrolled the strip wraps to the other end,
						// selection and offset together; with noAnimation nothing moves.
						if (this.scrollOffset == 0 && this.selectedIndex == 0) {
							if (!noAnimation) {
								this.scrollOffset = Math.max(0, contentWidth - viewportWidth);
								selectedIndex = items.length - 1;
								if (items.length > 0) {
									items[0].selected = false;
									items[items.length - 1].selected = true;
								}
							}
							break move;
						}
						if (this.selectedIndex != 0) {
							updatedIndex = this.selectedIndex - 1;
						}
					} else {
						if (this.scrollOffset == Math.max(0, this.contentWidth - viewportWidth) && this.selectedIndex == items.length - 1) {
							if (!noAnimation) {
								this.scrollOffset = 0;
								selectedIndex = 0;
								if (items.length > 0) {
									items[items.length - 1].selected = false;
									items[0].selected = true;
								}
							}
							break move;
						}
						if (this.selectedIndex != items.length - 1) {
							updatedIndex = this.selectedIndex + 1;
						}
					}

					// With no neighbour left, the strip just scrolls by amount in steps of at most
					// 10 pixels, serviceRepaints blocking until each frame is drawn; nothing
					// happens when the content fits the viewport.
					if (updatedIndex == -1) {
						if (this.contentWidth > this.viewportWidth) {
							if (forward) {
								int updatedOffset = Math.max(0, this.scrollOffset - amount);
								if (noAnimation) {
									this.scrollOffset = updatedOffset;
								} else {
									while (this.scrollOffset > updatedOffset) {
										MainMidlet.AppContext.getCanvas().repaint();
										MainMidlet.AppContext.getCanvas().serviceRepaints();
										this.scrollOffset -= Math.min(10, this.scrollOffset - updatedOffset);
									}
								}
							} else {
								int updatedOffset = Math.min(contentWidth - viewportWidth, this.scrollOffset + amount);
								if (noAnimation) {
									this.scrollOffset = updatedOffset;
								} else {
									while (this.scrollOffset < updatedOffset) {
										MainMidlet.AppContext.getCanvas().repaint();
										MainMidlet.AppContext.getCanvas().serviceRepaints();
										this.scrollOffset += Math.min(10, updatedOffset - this.scrollOffset);
									}
								}
							}
						}
						break move;
					}

					// The neighbour is off the centre band, so the strip scrolls towards it; while
					// animating, the selection switches once the offset passes the midpoint of the
					// move, and only if the neighbour will count as visible at the target offset.
					if (!isItemVisible(updatedIndex, this.scrollOffset)) {
						boolean immediateSelect = false;
						if (forward) {
							int updatedOffset = Math.max(0, this.scrollOffset - amount);
							if (noAnimation) {
								this.scrollOffset = updatedOffset;
								if (isItemVisible(updatedIndex, updatedOffset)) {
									items[selectedIndex].selected = false;
									items[updatedIndex].selected = true;
									selectedIndex = updatedIndex;
								}
								break move;
							}
							int midpoint = (updatedOffset + this.scrollOffset) / 2;
							while (this.scrollOffset > updatedOffset) {
								MainMidlet.AppContext.getCanvas().repaint();
								MainMidlet.AppContext.getCanvas().serviceRepaints();
								if (this.scrollOffset <= midpoint + 1 && (!immediateSelect)) {
									immediateSelect = true;
									if (isItemVisible(updatedIndex, updatedOffset)) {
										items[selectedIndex].selected = false;
										items[updatedIndex].selected = true;
										selectedIndex = updatedIndex;
									}
								}
								this.scrollOffset -= Math.min(10, this.scrollOffset - updatedOffset);
							}
							break move;
						} else {
							int updatedOffset = Math.min(Math.max(0, contentWidth - viewportWidth), this.scrollOffset + amount);
							if (noAnimation) {
								this.scrollOffset = updatedOffset;
								if (isItemVisible(updatedIndex, updatedOffset)) {
									items[selectedIndex].selected = false;
									items[updatedIndex].selected = true;
									selectedIndex = updatedIndex;
								}
								break move;
							}
							int midpoint = (updatedOffset + this.scrollOffset) / 2;
							while (this.scrollOffset < updatedOffset) {
								MainMidlet.AppContext.getCanvas().repaint();
								MainMidlet.AppContext.getCanvas().serviceRepaints();
								if (this.scrollOffset >= midpoint - 1 && (!immediateSelect)) {
									immediateSelect = true;
									if (isItemVisible(updatedIndex, updatedOffset)) {
										items[selectedIndex].selected = false;
										items[updatedIndex].selected = true;
										selectedIndex = updatedIndex;
									}
								}
								this.scrollOffset += Math.min(10, updatedOffset - this.scrollOffset);
							}
							break move;
						}
					}
				}

				items[selectedIndex].selected = false;
				items[updatedIndex].selected = true;
				selectedIndex = updatedIndex;
			}
		}

		// A timer starts only when the selection really changed, so pure scrolling starts none.
		if (selectedIndex == selPos) {
			return;
		}
		(new Thread(new FocusTimer(this, selectedIndex))).start();
	}

	public final void navigate(boolean forward, boolean noAnimation) {
		scrollSelection(forward, noAnimation, true);
	}

	/**
	 * Taps below the tab row give null and taps on an arrow give its EmptyPanel. Otherwise x
	 * becomes a content position, the first tab whose range holds it is found with the last tab as
	 * fallback, and a tab other than the selected one is selected and returned; a tap on the
	 * selected tab gives null, and no FocusTimer is started.
	 */
	public final Widget findItemAt(int x, int y) {
		if (y > rowHeight)
			return null;

		if (x <= leftArrowImage.getWidth()) {
			return leftTarget;
		}

		else if (x >= width - rightArrowImage.getWidth()) {
			return rightTarget;
		}

		else {
			int prepareX = x - leftArrowImage.getWidth() + scrollOffset;
			int i;
			for (i = 0; i < items.length;) {
				if (i == items.length - 1)
					break;
				if (prepareX >= itemOffsets[i] && prepareX <= itemOffsets[i + 1])
					break;
				i++;
			}
			if (i != selectedIndex) {
				items[selectedIndex].selected = false;
				items[i].selected = true;
				selectedIndex = i;
				return items[selectedIndex];
			}
			return null;
		}
	}

	public final boolean hasSelection() {
		if (selectedIndex != -1)
			return true;
		else
			return false;
	}

	/**
	 * Each tab label is laid out to the full width, and the height grows so the tallest label fits
	 * beneath the row.
	 */
	public final void setWidth(int width) {
		this.width = width;

		viewportWidth = width
				- leftArrowImage.getWidth()
				- rightArrowImage.getWidth();

		this.height = rowHeight;
		for (int i = 0; i < items.length; i++) {
			((ImageTab) items[i]).label.layout(width, true);
			this.height =
					Math.max(this.height, rowHeight
							+ ((ImageTab) items[i]).label.getHeight2());
		}
	}

	public final void setSize(int width, int height) {
		setWidth(width);
	}

	/**
	 * Tabs are drawn first, each centred vertically in the row, so the arrows drawn afterwards
	 * cover tabs scrolled beneath them.
	 */
	public final void paint(Graphics g, int offsetX, int offsetY) {
		// Fill background with current colour
		g.setColor(color);
		g.fillRect(offsetX, offsetY, width, height);

		if (selectedIndex != -1) {
			int x = offsetX + leftArrowImage.getWidth() - scrollOffset;
			for (int i = 0; i < items.length; i++) {
				items[i].paint(g, x, offsetY + (rowHeight - items[i].getHeight2()) / 2);
				x += items[i].getWidth2();
			}
			ImageTab tab = ((ImageTab) items[selectedIndex]);
			// The selected tab's label sits under the row at the strip's left edge.
			tab.label.paint(g, offsetX, offsetY + rowHeight);
		}

		g.drawImage(leftArrowImage, offsetX, offsetY + (rowHeight - leftArrowImage.getHeight()) / 2, 0);
		g.drawImage(rightArrowImage, offsetX + width - rightArrowImage.getWidth(), offsetY + (rowHeight - leftArrowImage.getHeight()) / 2, 0);
	}
}
