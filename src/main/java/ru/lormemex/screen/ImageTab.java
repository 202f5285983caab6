/*
 * A selectable tab drawn as an icon on a background whose colour depends on selection. Its label
 * and menu action are kept in public fields, and paint draws neither of them; the size is fixed in
 * the constructor.
 */
package ru.lormemex.screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.lormemex.action.MenuItem;
import ru.lormemex.screen.field.TextBlock;

public final class ImageTab extends Widget {
   private Image icon;
   private int normalColor;
   private int selectedColor;
   public TextBlock label;

   public ImageTab(String id, String name, String type, String value, String number, String sendOk, String sendFail, Image icon, String normalColor, String selectedColor, boolean reload) {
      super(id);
      // Both colours must be base-16 strings; a null or non-hex value throws during construction.
      this.selectedColor = Integer.valueOf(selectedColor, 16).intValue();
      this.normalColor = Integer.valueOf(normalColor, 16).intValue();
      this.label = new TextBlock(id, name, null, "SMALLTEXT", selectedColor);
      this.icon = icon;

      System.out.println("Image tab " + (icon == null));
      this.action = MenuItem.create(type, value, number, sendOk, sendFail, reload, null);
      if(icon != null) {
         this.height = icon.getHeight() + 2 * MainCanvas.paddingY;
         this.width = icon.getWidth() + 2 * MainCanvas.paddingX;
      } else {
         // Without an icon the tab takes no space.
         this.height = 0;
         this.width = 0;
      }

   }

   public final void paint(Graphics g, int paintX, int paintY) {
      if(this.selected) {
         g.setColor(this.selectedColor);
      } else {
         g.setColor(this.normalColor);
      }

      g.fillRect(paintX, paintY, this.width, this.height);
      if(this.icon != null) {
         // The icon sits at the padding offset, matching the padding added to the size.
         g.drawImage(this.icon, paintX + MainCanvas.paddingX, paintY + MainCanvas.paddingY, 0);
      }

   }
}
