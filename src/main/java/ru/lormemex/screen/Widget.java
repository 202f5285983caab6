/*
 * Base class for screen elements. It holds the text, selection state, menu action and size, which
 * subclasses set and paint from.
 */
package ru.lormemex.screen;

import javax.microedition.lcdui.Graphics;

import ru.lormemex.action.MenuItem;
import ru.lormemex.util.FontSet;

public abstract class Widget {
   public boolean selected;
   public int textHeight;
   public int height;
   public int width;
   public MenuItem action;
   public String text;

   public Widget(String text) {
      this(text, "SMALLTEXT");
   }

   public Widget(String text, String size) {
      this.text = text;
      if(this.text == null) {
         this.text = "";
      }

      boolean isNumeric = true;

      int i;
      for(i = 0; i < size.length(); ++i) {
         // An empty size string leaves isNumeric true, so Integer.valueOf("") throws
         // NumberFormatException.
         if(size.charAt(i) < '0' || size.charAt(i) > '9') {
            isNumeric = false;
            break;
         }
      }

      if(isNumeric) {
         this.textHeight = Integer.valueOf(size).intValue();
      } else if(size.equals("HUGETEXT")) {
         this.textHeight = FontSet.huge.getHeight() + 2 * MainCanvas.paddingY;
      } else if(size.equals("MEDIUMTEXT")) {
         this.textHeight = FontSet.medium.getHeight() + 2 * MainCanvas.paddingY;
      } else {
         // Named sizes map to font height plus vertical padding; for example, a 14-pixel small
         // font with paddingY 4 gives 22. Any unknown name falls back to the small font.
         this.textHeight = FontSet.small.getHeight() + 2 * MainCanvas.paddingY;
      }

      this.height = 0;
      this.width = 0;
      this.selected = false;
      this.action = null;
   }

   public void setWidth(int width) {
      this.width = width;
   }

   public int getWidth2() {
      return this.width;
   }

   /**
    * Subclasses such as ToggleImage override these to report a size other than the stored fields.
    */
   public int getHeight2() {
      return this.height;
   }

   public abstract void paint(Graphics g, int x, int y);

   public void setSize(int width, int height) {
      this.width = width;
      this.height = height;
   }
}
