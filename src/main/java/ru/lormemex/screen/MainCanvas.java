/*
 * Full-screen canvas that owns the stack of FormScreen views, an in-memory index from URL to
 * record id for images cached in a record store, and a loading overlay with its own animation
 * thread. loadView and reloadView switch to the loading state and start a worker thread for the
 * request. paint and the input handlers choose one of three targets from infoMode and loadingFlag:
 * the info view, the loading overlay or the current view. setLoadingState, showInfo and paint
 * synchronize on loadingFlag, so each switch is seen as a whole.
 */
package ru.lormemex.screen;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import ru.lormemex.MainMidlet;
import ru.lormemex.action.RefreshAction;
import ru.lormemex.screen.widget.LogoPanel;
import ru.lormemex.screen.widget.SplashPanel;
import ru.lormemex.util.LockFlag;

public final class MainCanvas extends Canvas implements Runnable {
   /**
    * Static, and read under its own lock; the overlay action fires during loading only while this
    * flag is set.
    */
   public static LockFlag busyFlag = new LockFlag(false);
   private int storedWidth;
   private int storedHeight;
   RecordStore imageStore;
   RecordStore indexStore;
   /**
    * Key codes treated as left and right soft keys, passed to the current view with each key.
    */
   int[] leftSoftKeys;
   int[] rightSoftKeys;
   Hashtable images;
   Stack viewStack;
   private LockFlag loadingFlag;
   private SplashPanel overlay;
   LogoPanel infoView;
   Thread worker = null;
   private Thread animation = null;
   boolean cancelled = false;
   private boolean infoMode = false;
   public static int paddingY = 4;
   public static int paddingX = 4;

   public MainCanvas(RecordStore imageStore, RecordStore indexStore, RecordEnumeration indexRecords) throws RecordStoreException {
      this.setFullScreenMode(true);
      this.viewStack = new Stack();
      this.imageStore = imageStore;
      this.indexStore = indexStore;
      this.images = new Hashtable();

      // Records are stored as "url|record id"
      while(indexRecords.hasNextElement()) {
         byte[] record = indexRecords.nextRecord();
         String entry = new String(record);
         int separator = entry.indexOf('|');
         // A record without '|' makes substring(0, -1) throw, and a non-numeric id throws
         // NumberFormatException; either one aborts construction.
         this.images.put(entry.substring(0, separator), Integer.valueOf(entry.substring(separator + 1)));
      }

      // Starts set, so the overlay is painted until something clears the flag.
      this.loadingFlag = new LockFlag(true);
      this.overlay = new SplashPanel(this.getWidth(), this.getHeight());
      this.infoView = new LogoPanel(this.getWidth(), this.getHeight());
      // Default codes of the right soft keys, until the start page is parsed.
      this.rightSoftKeys = new int[]{-7, -32};
   }

   public final boolean isCancelled() {
      return this.cancelled;
   }

   /**
    * Cancels the running request, when a worker thread exists.
    */
   public final void requestStop() {
      if(this.worker != null) {
         this.cancelled = true;
      }

   }

   public final void setLabel(String label) {
      // The overlay action fires on a right soft key or on a tap at its bottom-right corner, but
      // only while busyFlag is set.
      this.overlay.action = new RefreshAction(label, "right");
   }

   public final void startWorker() {
      // Starts a PageLoader worker; unlike loadView, it does not enter the loading state.
      this.worker = new Thread(new PageLoader(this));
      this.worker.start();
   }

   protected final void sizeChanged(int width, int height) {
      this.storedWidth = width;
      // The stored size is used only when it is larger than what the Canvas reports.
      this.storedHeight = height;
   }

   public final void loadView(String viewUrl) throws IOException, RecordStoreException {
      System.out.println("loadNewView started");
      if(this.currentView() != null) {
         // The outgoing view's slideshows and player are stopped before the new request starts.
         this.currentView().stopSlideshows(false);
         this.currentView().stopPlayer();
      }

      System.out.println("before setWaitingMode");
      this.setLoadingState(true, false);
      this.infoView.content = this.currentView();
      System.out.println("before creating currentDpownloader");
      this.worker = new Thread(new RequestTask(this, viewUrl));
      System.out.println("before currentDownloader started");
      this.worker.start();
      // Reset as in pointerReleased, so a drag in progress does not carry over to the new view.
      FormScreen.lastDragY = -1;
   }

   public final void reloadView(String target, boolean reload) {
      this.setLoadingState(true, false);
      this.worker = new Thread(new NavigateTask(this, target, reload));
      this.worker.start();
      FormScreen.lastDragY = -1;
   }

   public final int getHeight() {
      // Returns the larger of the stored and reported height; before any sizeChanged the stored
      // value is 0, so the reported one wins.
      return this.storedHeight < super.getHeight()?super.getHeight():this.storedHeight;
   }

   public final int getWidth() {
      return this.storedWidth < super.getWidth()?super.getWidth():this.storedWidth;
   }

   public final FormScreen currentView() {
      // Null when the stack is empty. paint and the input handlers outside loading and info mode
      // call this without a null check, so a view must be on the stack then.
      return this.viewStack == null || this.viewStack.isEmpty()?null:(FormScreen)this.viewStack.peek();
   }

   public final void setLoading(boolean loading) {
      this.setLoadingState(loading, false);
   }

   /**
    * Held under loadingFlag so paint never sees the overlay content and flags changing mid-frame;
    * each start of loading spawns a new animation thread, which the one before gives way to.
    */
   void setLoadingState(boolean loading, boolean infoMode) {
      synchronized(this.loadingFlag) {
         this.overlay.content = this.currentView();
         this.loadingFlag.set(loading);
         this.infoMode = infoMode;
         if(loading) {
            busyFlag.set(true);
            // Each new load clears an earlier stop request.
            this.cancelled = false;
            this.animation = new Thread(this);
            this.animation.start();
         }

      }
   }

   public final void paint(Graphics g) {
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      synchronized(this.loadingFlag) {
         if(this.infoMode) {
            this.infoView.paint(g, 0, 0);
         } else if(this.loadingFlag.isSet()) {
            this.overlay.paint(g, 0, 0);
         } else {
            this.currentView().paint(g, 0, 0);
         }

      }
   }

   public final void keyPressed(int keyCode) {
      if(this.loadingFlag.isSet()) {
         synchronized(busyFlag) {
            if(busyFlag.isSet()) {
               // While loading, only the right soft keys have an effect.
               for(int i = 0; i < this.rightSoftKeys.length; ++i) {
                  if(keyCode == this.rightSoftKeys[i]) {
                     this.overlay.action.perform();
                  }
               }
            }

         }
      } else if(this.infoMode) {
         // Leaving info mode with an empty stack ends the application.
         if(this.getGameAction(keyCode) == FIRE) {
            this.infoMode = false;
            if(this.currentView() == null) {
               try {
                  MainMidlet.AppContext.destroyApp(true);
               } catch (MIDletStateChangeException ignored) {
               }
            } else {
               this.currentView().reset();
               this.repaint();
            }
         }

      } else {
         this.currentView().dispatchKey(keyCode, this.leftSoftKeys, this.rightSoftKeys);
         this.repaint();
      }
   }

   public final void keyRepeated(int keyCode) {
      if(!this.loadingFlag.isSet() && !this.infoMode) {
         int action = this.getGameAction(keyCode);
         // Repeats are passed on only for UP, DOWN, LEFT and RIGHT.
         if(action == UP || action == DOWN || action == LEFT || action == RIGHT) {
            this.currentView().handleKeyPress(keyCode, this.leftSoftKeys, this.rightSoftKeys, true);
            this.repaint();
         }

      }
   }

   public final void pointerDragged(int x, int y) {
      if(this.currentView() != null && !this.loadingFlag.isSet()) {
         this.currentView().handleDrag(x, y);
         this.repaint();
      }
   }

   public final void pointerReleased(int x, int y) {
      FormScreen.lastDragY = -1;
   }

   public final void pointerPressed(int x, int y) {
      if(this.loadingFlag.isSet()) {
         synchronized(busyFlag) {
            // Hit test for the overlay action in the bottom-right corner: with width 240, action
            // width 60 and paddingX 4, x must exceed 176.
            if(x > this.getWidth() - this.overlay.action.getWidth() - paddingX && y > this.getHeight() - this.overlay.action.getHeight() - paddingY && busyFlag.isSet()) {
               this.overlay.action.perform();
            }

         }
      } else if(this.infoMode) {
         // Unlike keyPressed, which waits for FIRE, any tap leaves info mode.
         this.infoMode = false;
         if(this.currentView() == null) {
            try {
               MainMidlet.AppContext.destroyApp(true);
            } catch (MIDletStateChangeException ignored) {
            }
         } else {
            this.currentView().reset();
            this.repaint();
         }

      } else {
         this.currentView().handlePointerPressed(x, y);
         this.repaint();
      }
   }

   public final void showInfo() {
      synchronized(this.loadingFlag) {
         this.infoView.content = this.currentView();
         // No repaint is requested here.
         this.infoMode = true;
      }
   }

   /**
    * Advances the overlay frame every 70 ms until loading clears or a newer animation thread
    * starts; frames must be non-empty.
    */
   public final void run() {
      try {
         // Animate the loading overlay while loading is in progress
         while(this.loadingFlag.isSet() && Thread.currentThread() == this.animation) {
            this.repaint();
            Thread.sleep(70L);
            this.overlay.frameIndex = (this.overlay.frameIndex + 1) % this.overlay.frames.length;
         }
      } catch (InterruptedException ignored) {
      }

   }

   public final LockFlag getLoadingFlag() {
      return this.loadingFlag;
   }
}
