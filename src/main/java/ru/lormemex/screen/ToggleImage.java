/*
 * A selectable widget drawn as one of two icons: the active one when selected and the inactive one
 * otherwise. It also holds two labels and a menu action in public fields, none of which paint
 * draws.
 */
package ru.lormemex.screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.lormemex.action.MenuItem;
import ru.lormemex.screen.field.TextBlock;

public final class ToggleImage extends Widget {
   private Image activeIcon;
   private Image inactiveIcon;
   public TextBlock firstLabel;
   public TextBlock secondLabel;
   public int iconHeight = 0;
   public int iconWidth = 0;

   public ToggleImage(String id, String name, String type, String descr, String value, String number, String sendOk, String sendFail, Image activeIcon, Image inactiveIcon, String bgColor, boolean reload) {
      super(id);
      this.firstLabel = new TextBlock(id, name, null, "SMALLTEXT", bgColor);
      this.secondLabel = new TextBlock(id, descr, null, "SMALLTEXT", bgColor);
      this.activeIcon = activeIcon;
      this.inactiveIcon = inactiveIcon;
      // Both icons must be non-null here. Each field takes the larger of the two sizes, so icons
      // of 16×20 and 18×14 give iconWidth 18 and iconHeight 20.
      this.iconHeight = Math.max(activeIcon.getHeight(), inactiveIcon.getHeight());
      this.iconWidth = Math.max(activeIcon.getWidth(), inactiveIcon.getWidth());
      this.action = MenuItem.create(type, value, number, sendOk, sendFail, reload, null);
   }

   public final int getHeight2() {
      // Reports the size of the icon shown for the current state, not the inherited width and
      // height fields.
      return this.selected?this.activeIcon.getHeight():this.inactiveIcon.getHeight();
   }

   public final int getWidth2() {
      return this.selected?this.activeIcon.getWidth():this.inactiveIcon.getWidth();
   }

   public final void paint(Graphics g, int paintX, int paintY) {
      if(this.selected) {
         if(this.activeIcon != null) {
            g.drawImage(this.activeIcon, paintX, paintY, 0);
         }
      } else if(this.inactiveIcon != null) {
         g.drawImage(this.inactiveIcon, paintX, paintY, 0);
      }

   }
}
