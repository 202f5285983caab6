/*
 * Lays out a fixed list of images in one horizontal row over a solid background, with spacing
 * between them. setSize chooses a horizontal offset from the parsed alignment, and paint then
 * draws each image centred vertically.
 */
package ru.lormemex.screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.lormemex.util.Alignment;

public final class ImageRow extends Widget {
   private int alignment;
   private int backgroundColor;
   private Image[] images;
   private int offsetX;
   public static int imageSpacing = 5;

   public ImageRow(String size, String alignmentName, String backgroundHex, Vector imagesList) {
      super("", size);
      if(backgroundHex == null) {
         // With no colour given the background is white.
         backgroundHex = "FFFFFF";
      }

      this.backgroundColor = Integer.valueOf(backgroundHex, 16).intValue();
      this.alignment = Alignment.parse(alignmentName);
      this.images = new Image[imagesList.size()];

      for(int i = 0; i < imagesList.size(); ++i) {
         this.images[i] = (Image)imagesList.elementAt(i);
      }

   }

   public final void setSize(int width, int height) {
      this.width = width;
      // Height is at least textHeight and grows to fit the tallest image plus vertical padding.
      this.height = this.textHeight;
      int totalImageWidth = 0;
      int maxHeight = 0;
      if(this.images != null) {
         for(int i = 0; i < this.images.length; ++i) {
            // Every entry must be non-null here, although paint skips null entries.
            maxHeight = Math.max(maxHeight, this.images[i].getHeight());
            totalImageWidth += this.images[i].getWidth();
            totalImageWidth += imageSpacing;
         }
      }

      // The trailing spacing is removed: images 20 and 30 wide give 20 + 5 + 30 + 5 = 60, so the
      // row is 55 wide.
      int imagesWidth = Math.max(0, totalImageWidth - imageSpacing);
      this.height = Math.max(this.height, maxHeight + 2 * MainCanvas.paddingY);
      if(this.alignment == 1) {
         this.offsetX = MainCanvas.paddingX;
      } else if(this.alignment == 3) {
         // Centred: with width 100 and a 55-pixel row the offset is 22.
         this.offsetX = (width - imagesWidth) / 2;
      } else {
         // Any other alignment value puts the row flush against the right edge.
         this.offsetX = width - imagesWidth;
      }

   }

   public final void paint(Graphics g, int paintX, int paintY) {
      g.setColor(this.backgroundColor);
      g.fillRect(paintX, paintY, this.width, this.height);
      int currentX = paintX + this.offsetX;
      if(this.images != null) {
         for(int imageIdx = 0; imageIdx < this.images.length; ++imageIdx) {
            if(this.images[imageIdx] != null) {
               int imageY = paintY + (this.height - this.images[imageIdx].getHeight()) / 2;
               g.drawImage(this.images[imageIdx], currentX, imageY, 0);
               currentX += this.images[imageIdx].getWidth();
               currentX += imageSpacing;
            }
         }
      }

   }
}
