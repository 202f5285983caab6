/*
 * Runs a background loop that fetches broadcast chunks. Each pass reads the setup data, picks a
 * quality index from the last measured speed and optionally fetches a picture. It then downloads
 * the video bytes and passes them to listeners in a PageState inside event "01", while failures go
 * out as event "02". configure must be called before start, because every request is built from
 * the URLs it assembles. After each chunk the thread waits until setReady is called, and cancel
 * ends the loop.
 */
package ru.lormemex.download;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import ru.lormemex.net.HttpConnector;
import ru.lormemex.net.PageState;
import ru.lormemex.net.QualityRecord;
import ru.lormemex.net.StreamInfo;
import ru.lormemex.net.errors.DataException;
import ru.lormemex.net.errors.LoadException;
import ru.lormemex.net.events.DownloadListener;
import ru.lormemex.net.events.LoadEvent;

public final class BroadcastLoader extends Thread implements DownloadListener {
   private String version;
   private String language;
   /**
    * Last measured download rate; it stays zero until the first chunk completes, which makes
    * selectQuality use startIndex.
    */
   private float speed = 0.0F;
   private int startIndex = 0;
   private int minIndex = 0;
   private int maxIndex = 0;
   private int maxBitrate = 0;
   private String setupUrl;
   private String videoUrl;
   private String imageUrl;
   private boolean withImage;
   private boolean stopped = false;
   /**
    * Starts true so the first chunk is fetched as soon as the thread starts.
    */
   private boolean ready = true;
   private Vector listeners = new Vector();
   /**
    * Poll interval of the wait loop in run, in milliseconds.
    */
   private static long retryDelayMs = 500L;

   public final void run() {
      while(!this.stopped) {
         try {
            // Wait until the next chunk is requested
            while(!this.ready && !this.stopped) {
               try {
                  sleep(retryDelayMs);
               } catch (InterruptedException ignored) {
               }
            }

            System.gc();
            if(this.stopped) {
               // A cancel that arrives during the wait skips the download, and the outer loop then
               // exits.
               continue;
            }

            // Cleared before the download so the next pass waits for setReady, whether this chunk
            // succeeds or fails.
            this.ready = false;
            long startTime = System.currentTimeMillis();
            QualityRecord quality = this.selectQuality();
            PageState state = new PageState();
            if(this.withImage) {
               Image image = this.loadImage(quality);
               state.image = image;
            }

            HttpConnector connector = new HttpConnector();
            // The quality number is sent as index + 1, so index 0 becomes quality=1; the current
            // time is appended, so no two request URLs are the same.
            byte[] videoData = connector.download(this.videoUrl + "&quality=" + (quality.index + 1) + "&timestamp=" + System.currentTimeMillis(), quality.bitrate);
            state.data = videoData;
            state.text = quality.title;
            state.type = quality.description;
            state.serverInfo = quality.status;
            this.fireEvent(new LoadEvent("01", state));
            // Rate is bitrate over elapsed time: a bitrate of 40960 over 1024 ms gives 40960 /
            // (1000 × 1) = 40.96.
            this.speed = (float)quality.bitrate / (1000.0F * ((float)(System.currentTimeMillis() - startTime) / 1024.0F));
            continue;
         } catch (Throwable error) {
            // After a failure the loop waits for setReady again instead of retrying at once.
            this.ready = false;
            if(!this.stopped) {
               this.fireEvent(new LoadEvent("02", error));
            }
         }
      }

   }

   private QualityRecord selectQuality() throws LoadException {
      try {
         StreamInfo streamInfo = (new HttpConnector()).getSetupData(this.setupUrl + "&timestamp=" + System.currentTimeMillis());
         QualityRecord record = new QualityRecord();
         if(this.speed == 0.0F) {
            record.index = this.startIndex;
            record.bitrate = ((Integer)streamInfo.bitrates.elementAt(this.startIndex)).intValue();
         } else {
            // Highest quality the measured speed allows, within the bitrate limit
            for(int i = this.maxIndex; i >= this.minIndex; --i) {
               // Walks from maxIndex down to minIndex and takes the first bitrate for which
               // bitrate / duration / 1024 does not exceed speed and which is within maxBitrate (0
               // means no limit). For example, speed 40.96 with duration 10 and bitrate 40960
               // gives 4.0, which passes.
               if(this.speed >= ((float)((Integer)streamInfo.bitrates.elementAt(i)).intValue() / streamInfo.duration) / 1024.0F && (this.maxBitrate == 0 || ((Integer)streamInfo.bitrates.elementAt(i)).intValue() <= this.maxBitrate)) {
                  record.index = i;
                  record.bitrate = ((Integer)streamInfo.bitrates.elementAt(i)).intValue();
                  break;
               }
            }
         }

         // Falls back to minIndex whenever bitrate is still zero here, such as when no index in
         // range passed the speed test.
         if(record.bitrate == 0) {
            record.index = this.minIndex;
            record.bitrate = ((Integer)streamInfo.bitrates.elementAt(this.minIndex)).intValue();
         }

         record.source = streamInfo.source;
         record.title = streamInfo.title;
         record.description = streamInfo.description;
         record.status = streamInfo.status;
         return record;
      } catch (DataException error) {
         // Setup failures reach run as LoadException and are reported there as event "02".
         throw new LoadException(error);
      }
   }

   private Image loadImage(QualityRecord record) {
      try {
         HttpConnector connector = new HttpConnector();
         byte[] imageData = connector.download(this.imageUrl + "&quality=" + (record.index + 1) + "&timestamp=" + System.currentTimeMillis(), 0);
         // Any failure yields null, so a missing picture never stops the chunk's video download.
         return Image.createImage(imageData, 0, imageData.length);
      } catch (Exception error) {
         return null;
      }
   }

   public final void cancel() {
      this.stopped = true;
      // Listeners are removed first, so nothing is notified after cancellation.
      this.listeners.removeAllElements();
      HttpConnector.closeAll();
   }

   public final void addListener(DownloadListener listener) {
      this.listeners.addElement(listener);
   }

   private void fireEvent(LoadEvent event) {
      for(int i = 0; i < this.listeners.size(); ++i) {
         ((DownloadListener)this.listeners.elementAt(i)).onEvent(event);
      }

   }

   public final void configure(String baseUrl, String userId, String channelId, int startIdx, int minIdx, int maxIdx, int maxBr, boolean withImage, String version, String language) {
      this.startIndex = startIdx;
      this.minIndex = minIdx;
      this.maxIndex = maxIdx;
      this.maxBitrate = maxBr;
      this.withImage = withImage;
      this.version = version;
      this.language = language;
      // The three URLs share the user, version and language parameters; only the setup URL carries
      // channel_id and setup_type.
      this.setupUrl = baseUrl + "?user_id=" + userId + "&user_key=" + "0" + "&channel_id=" + channelId + "&setup_type=" + "bcast" + "&query_type=setup" + "&client_type=" + "java" + "&version=" + this.version + "&lng_id=" + this.language;
      this.imageUrl = baseUrl + "?user_id=" + userId + "&user_key=" + "0" + "&query_type=getpic" + "&client_type=" + "java" + "&version=" + this.version + "&lng_id=" + this.language;
      this.videoUrl = baseUrl + "?user_id=" + userId + "&user_key=" + "0" + "&query_type=getvid" + "&client_type=" + "java" + "&version=" + this.version + "&lng_id=" + this.language;
   }

   public final void onEvent(LoadEvent event) {
   }

   public final void setReady(boolean ready) {
      // Releases the wait loop in run so the next chunk is fetched within about retryDelayMs.
      this.ready = true;
   }
}
