/*
 * Shows a vertical list clipped to a viewport of viewHeight pixels and scrolled by scrollOffset,
 * which scroll keeps between 0 and height - viewHeight. Item positions come from the inherited
 * itemOffsets and total height, and setViewHeight and revalidate must run before scrolling or
 * painting so those bounds are known. Key navigation goes through scroll, which either moves the
 * selection to the next selectable item or scrolls by a fraction of the viewport. Scrolling
 * animates in steps of up to 10 pixels with a synchronous repaint at each step. paint draws only
 * the items that reach into the viewport, then a scrollbar whose thumb is scaled by viewHeight /
 * height.
 */
package ru.lormemex.ui.list;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.lormemex.MainMidlet;
import ru.lormemex.screen.Widget;
import ru.lormemex.screen.field.Selectable;

public final class ScrollList extends ListContainer {
  private int viewHeight;
  /**
   * Pixels of content hidden above the viewport; 0 shows the top.
   */
  private int scrollOffset;
  /**
   * These are static, so every list shares the same scrollbar widths.
   */
  public static int scrollBarWidth = 7;
  public static int thumbWidth = 5;
  public static int thumbShadowWidth = 2;
  private int thumbShadowColor;
  private int thumbColor;
  private int trackColor;

  public ScrollList(Vector fields,
             String color,
             String thumbColorParam,
             String thumbShadowColorParam,
             String trackColorParam) {
    super(fields, color);
    // Colors are parsed as hexadecimal strings, and a malformed string throws
    // NumberFormatException.
    thumbColor = Integer.valueOf(thumbColorParam, 16).intValue();
    thumbShadowColor = Integer.valueOf(thumbShadowColorParam, 16).intValue();
    trackColor = Integer.valueOf(trackColorParam, 16).intValue();
  }

  public boolean isAtTop() {
    return (scrollOffset == 0 && selectedIndex == firstSelectable);
  }

  /**
   * The bottom limit is height - viewHeight, or 0 when all the content fits.
   */
  public boolean isAtBottom() {
    return (scrollOffset == Math.max(0, height - viewHeight) &&
            selectedIndex == lastSelectable);
  }

  public void setViewHeight(int value) {
    viewHeight = value;
  }

  /**
   * Brings the selected item's top to the viewport top, clamped so the view never scrolls past the
   * end; with no selection, or content that fits, the view goes back to the top.
   */
  public void scrollToSelection() {
    scrollOffset = 0;
    if (height <= viewHeight) { return; }
    if (selectedIndex != -1) {
      scrollOffset = itemOffsets[selectedIndex];
      scrollOffset = Math.min(scrollOffset, height - viewHeight);
    }
  }

  /**
   * A second layout with false runs only when the first pass gives content no taller than the
   * viewport.
   */
  public void revalidate() {
    super.layoutItems(true);
    if (height <= viewHeight) {
      super.layoutItems(false);
    }
  }

  // true if the item lies wholly in the viewport or covers all of it
  private boolean isItemVisible(int index, int sOff) {
    if ((itemOffsets[index] - sOff >= 0
            && itemOffsets[index] - sOff + items[index].getHeight2() <= viewHeight)
          ||
          (itemOffsets[index] - sOff <= 0
           && itemOffsets[index] - sOff + items[index].getHeight2() >= viewHeight)
      ) {
      return true;
    }
    return false;
  }

 public void scroll(boolean forward, boolean move, boolean byItems,
          double denominator) {
    // Step size in pixels: a viewHeight of 228 with denominator 5.7 gives 40.
    int offsetValue = (int) (viewHeight / denominator);

    if (byItems) {
      int newIndex = -1;
      // If the selection is out of view, moving toward it selects the nearest selectable item on
      // the visible side instead of scrolling. When the item lies above the viewport and the move
      // is backward (down), the next selectable after it is chosen. When it starts lower but
      // doesn't fit and the move is forward (up), the previous one is chosen.
      if (selectedIndex != -1 && !isItemVisible(selectedIndex, scrollOffset)) {
        if (itemOffsets[selectedIndex] - scrollOffset < 0) {
          if (!forward) {
            for (int prevIndex = selectedIndex + 1; prevIndex < items.length; prevIndex++) {
              if (items[prevIndex] instanceof Selectable) {
                newIndex = prevIndex;
                break;
              }
            }
            if (newIndex != -1) {
              items[selectedIndex].selected = false;
              items[newIndex].selected = true;
              selectedIndex = newIndex;
              return;
            }
          }
        } else {
          if (forward) {
            for (int prevIndex = selectedIndex - 1; prevIndex >= 0; prevIndex--) {
              if (items[prevIndex] instanceof Selectable) {
                newIndex = prevIndex;
                break;
              }
            }
            if (newIndex != -1) {
              items[selectedIndex].selected = false;
              items[newIndex].selected = true;
              selectedIndex = newIndex;
              return;
            }
          }
        }
      }
      newIndex = -1;
      // Forward means toward the top of the list, so both the index and scrollOffset get smaller.
      if (forward) {
        // At the very top, move stops here; otherwise the list wraps to the bottom and selects the
        // last selectable item.
        if (scrollOffset == 0 && selectedIndex == firstSelectable) {
          if (move) { return; }
          scrollOffset = Math.max(0, height - viewHeight);
          selectedIndex = lastSelectable;
          if (selectedIndex != -1) {
            items[firstSelectable].selected = false;
            items[selectedIndex].selected = true;
          }
          return;
        }

        for (int prevIndex = selectedIndex - 1; prevIndex >= 0; prevIndex--) {
          if (items[prevIndex] instanceof Selectable) {
            newIndex = prevIndex;
            break;
          }
        }

      } else { // backward

        // Mirror of the top case: at the very bottom without move, the list wraps to the top.
        if (scrollOffset == Math.max(0, height - viewHeight) &&
            selectedIndex == lastSelectable) {
          if (move) { return; }
          scrollOffset = 0;
          selectedIndex = firstSelectable;
          if (selectedIndex != -1) {
            items[lastSelectable].selected = false;
            items[selectedIndex].selected = true;
          }
          return;
        }

        for (int nextIndex = selectedIndex + 1; nextIndex < items.length; nextIndex++) {
          if (items[nextIndex] instanceof Selectable) {
            newIndex = nextIndex;
            break;
          }
        }
      }

      // With no selectable neighbour, the view scrolls by offsetValue instead, clamped to the
      // content.
      if (newIndex == -1) {
        if (height <= viewHeight) { return; }
        if (forward) {
          int upperBound = Math.max(0, scrollOffset - offsetValue);
          if (!move) {
            // Animated scroll: each pass repaints synchronously at the current offset, then moves
            // at most 10 pixels. From 100 with a 35-pixel step, the offsets go 100, 90, 80, 70 and
            // end at 65.
            while (scrollOffset > upperBound) {
              MainMidlet.AppContext.getCanvas().repaint();
              MainMidlet.AppContext.getCanvas().serviceRepaints();
              scrollOffset -= Math.min(10, scrollOffset - upperBound);
            }
            return;
          } else {
            scrollOffset = upperBound;
          }
        } else {
          int lowerBound = Math.min(height - viewHeight, scrollOffset + offsetValue);
          if (!move) {
            while (scrollOffset < lowerBound) {
              MainMidlet.AppContext.getCanvas().repaint();
              MainMidlet.AppContext.getCanvas().serviceRepaints();
              scrollOffset += Math.min(10, lowerBound - scrollOffset);
            }
            return;
          } else {
            scrollOffset = lowerBound;
          }
        }
      } else {
        // The neighbour is not wholly inside the viewport, so the view scrolls first and the
        // neighbour is selected only if it fits at the target offset.
        if (itemOffsets[newIndex] - scrollOffset < 0 ||
            itemOffsets[newIndex] - scrollOffset > viewHeight - items[newIndex].getHeight2()) {
          boolean done = false;
          if (forward) {
            int upperBound = Math.max(0, scrollOffset - offsetValue);
            if (!move) {
              // The selection switches once, about halfway through the animation: going from 100
              // to 65, mid is 82 and the check first passes at 80.
              int mid = (upperBound + scrollOffset) / 2;
              while (scrollOffset > upperBound) {
                MainMidlet.AppContext.getCanvas().repaint();
                MainMidlet.AppContext.getCanvas().serviceRepaints();
                if (scrollOffset <= mid + 1 && !done) {
                  done = true;
                  if (itemOffsets[newIndex] - upperBound >= 0 &&
                      itemOffsets[newIndex] - upperBound <=
                      viewHeight - items[newIndex].getHeight2()) {
                    items[selectedIndex].selected = false;
                    items[newIndex].selected = true;
                    selectedIndex = newIndex;
                  }
                }
                scrollOffset -= Math.min(10, scrollOffset - upperBound);
              }
              return;
            } else {
              // With move, the offset jumps straight to the bound; if the neighbour still doesn't
              // fit, the selection stays put and the next call scrolls again.
              scrollOffset = upperBound;
              if (itemOffsets[newIndex] - upperBound >= 0 &&
                  itemOffsets[newIndex] - upperBound + items[newIndex].getHeight2() <= viewHeight) {
                items[selectedIndex].selected = false;
                items[newIndex].selected = true;
                selectedIndex = newIndex;
              } else {
                return;
              }
            }
          } else {
            int lowerBound = Math.min(height - viewHeight, scrollOffset + offsetValue);
            if (!move) {
              int mid = (lowerBound + scrollOffset) / 2;
              while (scrollOffset < lowerBound) {
                MainMidlet.AppContext.getCanvas().repaint();
                MainMidlet.AppContext.getCanvas().serviceRepaints();
                if (scrollOffset >= mid - 1 && !done) {
                  done = true;
                  if (itemOffsets[newIndex] - lowerBound >= 0 &&
                      itemOffsets[newIndex] - lowerBound <=
                      viewHeight - items[newIndex].getHeight2()) {
                    items[selectedIndex].selected = false;
                    items[newIndex].selected = true;
                    selectedIndex = newIndex;
                  }
                }
                scrollOffset += Math.min(10, lowerBound - scrollOffset);
              }
              return;
            } else {
              scrollOffset = lowerBound;
              if (itemOffsets[newIndex] - lowerBound >= 0 &&
                  itemOffsets[newIndex] - lowerBound <= viewHeight - items[newIndex].getHeight2()) {
                items[selectedIndex].selected = false;
                items[newIndex].selected = true;
                selectedIndex = newIndex;
              } else {
                return;
              }
            }
          }
        } else {
          // The neighbour is already fully visible, so only the selection moves.
          items[selectedIndex].selected = false;
          items[newIndex].selected = true;
          selectedIndex = newIndex;
        }
      }

    } else {
      // Plain scrolling leaves the selection alone and is clamped to 0 and height - viewHeight.
      if (!forward) {
        scrollOffset = Math.min(scrollOffset + offsetValue, Math.max(0, height - viewHeight));
      } else {
        scrollOffset = Math.max(scrollOffset - offsetValue, 0);
      }
    }
  }

  /**
   * Key navigation scrolls by viewHeight / 5.7 pixels, a little under a fifth of the viewport.
   */
  public void navigate(boolean forward, boolean move) {
    scroll(forward, move, true , 5.7);
  }

  /**
   * up maps to forward and move is false, so this wraps at the ends and animates.
   */
  public void moveSelection(boolean up) {
    navigate(up, false);
  }

  public void paint(Graphics g, int x0, int y0) {
    // y tracks each item's top on screen by adding up heights from the content top, so it has to
    // agree with itemOffsets.
    int y = y0 - scrollOffset;
    g.setColor(color);
    g.fillRect(x0, y0, width, viewHeight);
    for (int i = 0; i < items.length; i++) {
      // An item is drawn if its top or bottom lies in the viewport or it spans the whole viewport.
      if ((itemOffsets[i] - scrollOffset >= 0 && itemOffsets[i] - scrollOffset <= viewHeight) ||
          (itemOffsets[i] - scrollOffset + items[i].getHeight2() >= 0 && itemOffsets[i] - scrollOffset + items[i].getHeight2() <= viewHeight) ||
          (itemOffsets[i] - scrollOffset <= 0 && itemOffsets[i] - scrollOffset + items[i].getHeight2() >= viewHeight)
         ) {
        items[i].paint(g, x0, y);
      }
      y += items[i].getHeight2();
    }
    // No scrollbar is drawn when everything fits.
    if (height <= viewHeight) { return; }

    int scrollTrackWidth = scrollBarWidth;
    g.setColor(trackColor);
    g.fillRect(x0 + width - scrollTrackWidth, y0, scrollTrackWidth, viewHeight);
    if (height <= viewHeight) { return; }

    // Thumb length and top scale content pixels by viewHeight / height: with viewHeight 200 and
    // height 800 the thumb is 50 pixels long, and at scrollOffset 300 its top is y0 + 75.
    int thumbLength = (int) (((double) viewHeight / (double) height) * viewHeight);
    // At the last offset the thumb is drawn down to the track end, whatever the rounding.
    if (scrollOffset < height - viewHeight) {
      // With the default widths 7 and 5, a 2-pixel shadow strip starts 6 pixels from the right
      // edge, and the thumb's other 3 pixels sit beside it.
      g.setColor(thumbShadowColor);
      g.fillRect(x0 + width - (thumbWidth + scrollBarWidth) / 2,
                 (int) (y0 + scrollOffset * ((double) viewHeight / height)),
                 thumbShadowWidth,
                 thumbLength);

      g.setColor(thumbColor);
      g.fillRect(x0 + width - (thumbWidth + scrollBarWidth) / 2
                 + thumbShadowWidth,
                 (int) (y0 + scrollOffset * ((double) viewHeight / height)),
                 thumbWidth - thumbShadowWidth,
                 thumbLength);
    } else {
      g.setColor(thumbShadowColor);
      g.fillRect(x0 + width - (thumbWidth + scrollBarWidth) / 2,
                 (int) (y0 + scrollOffset * ((double) viewHeight / height)),
                 thumbShadowWidth,
                 viewHeight - (int) (scrollOffset * ((double) viewHeight / height)));

      g.setColor(thumbColor);
      g.fillRect(x0 + width - (thumbWidth + scrollBarWidth) / 2
                 + thumbShadowWidth,
                 (int) (y0 + scrollOffset * ((double) viewHeight / height)),
                 thumbWidth - thumbShadowWidth,
                 viewHeight - (int) (scrollOffset * ((double) viewHeight / height)));
    }
  }

  /**
   * Counts as a selection only while the selected item is fully visible or covers the viewport.
   */
  public boolean hasSelection() {
    if (selectedIndex == -1) {
      return false;
    }
    return isItemVisible(selectedIndex, scrollOffset);
  }

  /**
   * Converts a viewport y into a content y before the inherited hit test.
   */
  public Widget findItemAt(int x, int y) {
    if (selectedIndex == -1) {
      return null;
    }
    return super.findItemAt(x, y + scrollOffset);
  }
}
