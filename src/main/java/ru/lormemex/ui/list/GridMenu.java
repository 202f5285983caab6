/*
 * Lays out widgets as a grid of equal cells under a header that shows the two text labels of the
 * selected cell. Every item is cast to ToggleImage, and the constructor sizes all cells to the
 * largest icon and fills in a zero row or column count. setWidth must run before paint, because it
 * measures the header height. paint and findItemAt then both place the grid's top edge at that
 * height plus a 2-pixel margin. Cells fill row by row, so index = row * columns + column in
 * drawing, hit testing and navigation.
 */
package ru.lormemex.ui.list;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.lormemex.screen.ToggleImage;
import ru.lormemex.screen.Widget;

public final class GridMenu extends AbstractContainer {
  /**
   * Height of the tallest label pair over all items, set by setWidth; the grid starts below it
   * plus 2 pixels.
   */
  public int contentHeight = 0;
  public int rows;
  public int columns;
  public int cellHeight = 0;
  public int cellWidth = 0;
  public int gapX = 0;
  public int gapY = 0;

  public GridMenu(String color,
                   int rows,
                   int columns,
                   Vector fields) {
    super(fields, color);
    this.rows = rows;
    this.columns = columns;
    // Every cell gets the largest icon height and width among the items, so smaller icons share
    // one pitch.
    for (int i = 0; i < items.length; i++) {
      cellHeight = Math.max(cellHeight, ((ToggleImage) items[i]).iconHeight);
      cellWidth = Math.max(cellWidth, ((ToggleImage) items[i]).iconWidth);
    }
    // A zero count is derived from the other by rounding up: 7 items in 3 rows gives (7 + 2) /
    // 3 = 3 columns. Passing zero for both divides by zero.
    if (columns == 0) {
      this.columns = (items.length + (rows - items.length % rows) % rows) / rows;
    }
    if (rows == 0) {
      this.rows = (items.length + (columns - items.length % columns) % columns) / columns;
    }
  }

  public boolean hasSelectableItems() {
    if (items.length > 0) {
      return true;
    }
    return false;
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  /**
   * Starts on the first cell whatever reverse is, and needs at least one item because it indexes
   * items[0].
   */
  public void activate(boolean reverse) {
    selectedIndex = 0;
    items[selectedIndex].selected = true;
  }

  /**
   * Labels are laid out at the full width, and the header takes the tallest pair over all items,
   * so changing the selection never moves the grid.
   */
  public void setWidth(int width) {
    this.width = width;
    contentHeight = 0;
    for (int i = 0; i < items.length; i++) {
      ToggleImage ti = (ToggleImage)items[i];
      ti.firstLabel.layout(width, true);
      ti.secondLabel.layout(width, true);
      contentHeight = Math.max(contentHeight, ti.firstLabel.getHeight2() + ti.secondLabel.getHeight2());
    }
  }

  /**
   * Height is ignored; only the width drives layout.
   */
  public void setSize(int width, int height) {
    setWidth(width);
  }

  public void paint(Graphics g, int x0, int y0) {
    super.paint(g, x0, y0);
    ToggleImage sel = null;
    if (selectedIndex != -1) {
      sel = (ToggleImage) items[selectedIndex];
    }
    if (sel != null) {
      sel.firstLabel.paint(g, x0, y0);
      sel.secondLabel.paint(g, x0, y0 + sel.firstLabel.getHeight2());
    }
    int x, y;
    int itemIndex = 0;
    // The grid's top edge sits below the header, the 2-pixel margin and one gap, the same origin
    // that findItemAt measures from.
    y = y0 + contentHeight + 2 + gapY;
    // The outer loop steps y through the rows and the inner loop steps x through the columns.
    for (int i = 0; i < rows; i++) {
      if (itemIndex >= items.length) {
        break;
      }
      x = x0 + gapX;
      for (int j = 0; j < columns; j++) {
        if (itemIndex >= items.length) {
          break;
        }
        items[itemIndex++].paint(g, x, y);
        x += cellWidth + gapX;
      }
      y += cellHeight + gapY;
    }
  }

  public boolean hasSelection() {
    return (selectedIndex != -1);
  }

  /**
   * Coordinates are relative to the menu's origin. A tap on another cell moves the selection there
   * and returns null; only a tap on the cell already selected returns its widget, and taps in the
   * header, in gaps or past the grid return null.
   */
  public Widget findItemAt(int x, int y) {
    if (selectedIndex == -1) {
      return null;
    }

    if (y <= contentHeight + 2) {
      return null;
    }

    int xCell = -1;
    // With gapX 4 and cellWidth 20, x = 10 lands in column 0 (4 to 24), and x = 26 falls in the
    // gap from 24 to 28.
    int left = 0;
    boolean spacing = true;
    // Walks gap, cell, gap, cell from the left edge; a tap inside a gap returns null, and past the
    // last cell xCell reaches columns and the hit is dropped.
    while (xCell < columns) {
      if (spacing && x > left && x < left + gapX) {
        return null;
      }
      if (!spacing && x >= left && x <= left + cellWidth) {
        break;
      }
      if (spacing) {
        left += gapX;
        xCell++;
      } else {
        left += cellWidth;
      }
      spacing = !spacing;
    }

    int yCell = -1;
    int top = contentHeight + 2;
    spacing = true;
    while (yCell < rows) {
      if (spacing && y > top && y < top + gapY) {
        return null;
       }
      if (!spacing && y >= top && y <= top + cellHeight) {
        break;
      }
      if (spacing) {
        top += gapY;
        yCell++;
      } else {
        top += cellHeight;
      }
      spacing = !spacing;
    }
    if (xCell < columns && yCell < rows) {
      // Row-major index with "columns" cells per line, matching paint order.
      int index = yCell * columns + xCell;
      // the last row may have empty cells
      if (index >= items.length) {
        return null;
      }
      if (index == selectedIndex) {
        return items[index];
      }
      items[selectedIndex].selected = false;
      items[index].selected = true;
      selectedIndex = index;
    }
    return null;
  }

  /**
   * Forward moves one row up and backward one row down, wrapping modulo the item count: with 7
   * items and 3 columns, forward from index 1 gives (1 - 3 + 7) % 7 = 5.
   */
  public void navigate(boolean forward, boolean move) {
    if (selectedIndex != -1) {
      if (forward) {
        transferSelection(selectedIndex,
                          (selectedIndex - columns + items.length) % items.length);
      } else { //backward
        transferSelection(selectedIndex,
                          (selectedIndex + columns) % items.length);
      }
    }
  }
}
