/*
 * A blank widget: paint draws nothing, and the constructor only records the active flag with empty
 * text.
 */
package ru.lormemex.screen;

import javax.microedition.lcdui.Graphics;

public final class EmptyPanel extends Widget {
   boolean active = false;

   public EmptyPanel(boolean active) {
      super("");
      this.active = active;
   }

   public final void paint(Graphics g, int paintX, int paintY) {
   }
}
