/*
 * Shows a slideshow of remote images. Each image is fetched on first use, scaled to the configured
 * frame size and kept in frames. The constructor starts the background thread, setSize loads the
 * first frame synchronously, and run advances currentFrame about every 1.2 seconds while the
 * canvas loading flag is clear. paint and the clearing at the end of run both lock frames, so a
 * frame is never drawn while it is being dropped.
 */
package ru.lormemex.screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.lormemex.MainMidlet;
import ru.lormemex.config.HttpClient;
import ru.lormemex.util.ImageUtils;
import ru.lormemex.util.LockFlag;

public final class AnimatedImage extends Widget implements Runnable {
   private int frameWidth;
   private int frameHeight;
   private int backgroundColor;
   private Image[] frames;
   private String[] frameUrls;
   public int currentFrame;
   public boolean stopped;
   public boolean clearOnExit;
   /** The thread that runs the slideshow; one that an older start left running ends. */
   public Thread runner;

   /**
    * size is the frame height and previewWidth the frame width. frameNames must not be empty,
    * because run takes the next index modulo the frame count.
    */
   public AnimatedImage(String label, String baseUrl, Vector frameNames, String size, String previewWidth, String backgroundHex) {
      super(label, size);
      this.frameHeight = Integer.valueOf(size).intValue();
      this.frameWidth = Integer.valueOf(previewWidth).intValue();
      if(backgroundHex != null) {
         // backgroundHex is read as base-16 RGB; with no value the background is 0.
         this.backgroundColor = Integer.valueOf(backgroundHex, 16).intValue();
      } else {
         this.backgroundColor = 0;
      }

      this.frameUrls = new String[frameNames.size()];

      for(int i = 0; i < this.frameUrls.length; ++i) {
         this.frameUrls[i] = baseUrl + frameNames.elementAt(i);
      }

      this.frames = new Image[this.frameUrls.length];
      this.currentFrame = 0;
      this.stopped = false;
      this.clearOnExit = false;
      // The height is the frame height plus padding.
      this.height = this.frameHeight + 2 * MainCanvas.paddingY;
      (this.runner = new Thread(this)).start();
   }

   public final void setSize(int width, int height) {
      this.width = width;

      try {
         byte[] imageData = HttpClient.fetch(false, this.frameUrls[0]);
         this.frames[0] = Image.createImage(imageData, 0, imageData.length);
         // Any failure leaves frame 0 null, and paint then shows only the background until run
         // loads that frame on a later cycle.
         this.frames[0] = ImageUtils.scale(this.frames[0], this.frameWidth, this.frameHeight);
      } catch (Throwable ignored) {
      }

   }

   public final void paint(Graphics g, int paintX, int paintY) {
      g.setColor(this.backgroundColor);
      g.fillRect(paintX, paintY, this.width, this.height);
      synchronized(this.frames) {
         if(this.frames[this.currentFrame] != null) {
            // Frames are centred horizontally and placed paddingY below the top.
            g.drawImage(this.frames[this.currentFrame], paintX + (this.width - this.frames[this.currentFrame].getWidth()) / 2, paintY + MainCanvas.paddingY, 0);
         }

      }
   }

   public final void run() {
      MainCanvas mainCanvas = MainMidlet.AppContext.getCanvas();
      LockFlag lock = mainCanvas.getLoadingFlag();

      while(!this.stopped && Thread.currentThread() == this.runner) {
         // Frames are advanced only while no page is loading
         if(!lock.isSet()) {
            mainCanvas.repaint();
            int nextFrame = (this.currentFrame + 1) % this.frames.length;

            try {
               if(this.frames[nextFrame] == null) {
                  long startTime = System.currentTimeMillis();
                  byte[] imageData = HttpClient.fetch(false, this.frameUrls[nextFrame]);
                  this.frames[nextFrame] = Image.createImage(imageData, 0, imageData.length);
                  this.frames[nextFrame] = ImageUtils.scale(this.frames[nextFrame], this.frameWidth, this.frameHeight);
                  // Fetch time counts towards the 1200 ms display time: a 400 ms fetch leaves 1200
                  // − 400 − 5 = 795 ms of sleep.
                  Thread.sleep(Math.max(0L, 1200L - (System.currentTimeMillis() - startTime) - 5L));
               } else {
                  Thread.sleep(1200L);
               }

               this.currentFrame = nextFrame;
            } catch (Throwable error) {
               // A failed frame is still passed over, so one bad image does not halt the cycle;
               // its slot stays null and is fetched again next time round.
               this.currentFrame = nextFrame;
            }
         }
      }

      if(this.clearOnExit) {
         synchronized(this.frames) {
            for(int i = 0; i < this.frames.length; ++i) {
               this.frames[i] = null;
            }
         }

         System.gc();
      }

   }
}
