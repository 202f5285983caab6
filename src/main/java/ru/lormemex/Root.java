package ru.lormemex;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import ru.lormemex.screen.MainCanvas;

public class Root extends MIDlet {
	public static final String platform = System.getProperty("microedition.platform"); 
	public static int hasVideo3gpp = 0;
	public static int timeZoneOffset = 0;
	static {
		hasVideo3gpp = 0;                

		String mediaVersion = System.getProperty("microedition.media.version");
        if (mediaVersion != null) {
        	StringBuffer type = new StringBuffer();
         	// Passing null returns every content type for all protocols, so the 3gpp check covers
         	// any source, not just one protocol.
         	String[] supportedTypes = Manager.getSupportedContentTypes(null);
         	if ((supportedTypes != null) && (supportedTypes.length > 0)) {
         		for (int i = 0; i < supportedTypes.length; i++) {
         			type.append(supportedTypes[i]).append(";");
         		}

         		// Types are joined with ";" so a single indexOf finds "video/3gpp" anywhere in the
         		// list, including longer names that start with it.
         		String allTypes = type.toString();
         		if (allTypes.indexOf("video/3gpp") != -1) {
         			hasVideo3gpp = 1;
         		}
         	}
        }
        Calendar now = Calendar.getInstance();
        // The offset is taken for the current time of day, so it includes daylight saving in force
        // at class load and is not updated later in the session.
        timeZoneOffset = TimeZone.getDefault().getOffset(1,now.get(Calendar.YEAR),now.get(Calendar.MONTH),now.get(Calendar.DAY_OF_MONTH),now.get(Calendar.DAY_OF_WEEK),
                ((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) * 60 + now.get(Calendar.SECOND)) * 1000 + now.get(Calendar.MILLISECOND));
	}
	private MainCanvas canvas;
	
	/** Текущий холст */
	public final MainCanvas getCanvas() {
		return canvas;
	}
	
	/** The application lock: the canvas's loading flag, which its paint holds. */
	public final Object getLock() {
		return canvas.getLoadingFlag();
	}

	/** Основное хранилище данных */
	private RecordStore mainStore;

	/** Хранилище хеша */
	private RecordStore hashStore;
	
	protected void pauseApp() {
	  // nothing
	}

	/** При уничтожении приложения закрываем хранилища данных */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// If mainStore fails to close or is null, the exception skips hashStore's close as well;
		// both failures are ignored.
		try {
			this.mainStore.closeRecordStore();
			this.hashStore.closeRecordStore();
		} catch (Throwable e) {
		} 

		notifyDestroyed();			
	}

	private String deviceId = null;
	public final String getDeviceId(){
		synchronized (this) {
			try {
				if (this.deviceId == null) {
					// The fallback id is the current millis plus a random 0..999 suffix, e.g.
					// 1300000000000 and 42 give "130000000000042"; the suffix is not zero-padded.
					this.deviceId = String.valueOf(System.currentTimeMillis());
					this.deviceId = this.deviceId + Integer.toString((new Random()).nextInt(1000));
					
					RecordStore store = RecordStore.openRecordStore("ru.lormemex.v3.idStore", true, RecordStore.AUTHMODE_ANY, true);
					try {
						RecordEnumeration re = store.enumerateRecords(null, null, true);
						// The first id ever stored wins, so the id stays the same across launches
						// and the fresh value is only kept when the store was empty.
						if (re.numRecords() > 0) {
							this.deviceId = new String(re.nextRecord());
						} else {		
							byte[] data = this.deviceId.getBytes();
							store.addRecord(data, 0, data.length);
						}
					} finally {
						store.closeRecordStore();
					}
				}
			} catch (RecordStoreException e) {
			}
	
			return this.deviceId;
		}
	}

	/** При старте приложения открываем хранилища данных */
    protected void startApp() throws MIDletStateChangeException {
    	// On a resume after pauseApp the stores, canvas and threads are still there: the canvas is
    	// shown again.
    	if (this.canvas != null) {
    		Display.getDisplay(this).setCurrent(this.canvas);
    		return;
    	}
    	try {
			this.mainStore = RecordStore.openRecordStore("ru.lormemex.v3.mainStore", true, RecordStore.AUTHMODE_ANY, true);
			this.hashStore = RecordStore.openRecordStore("ru.lormemex.v3.hashStore", true, RecordStore.AUTHMODE_ANY, true);
			   
		    // инициализируем статического родителя, который
		    // паразитирует на ссылке всеми модулями приложения
		    // (через MIDlet'a и MainCanvas'a)
			MainMidlet.AppContext = this;

			// загружаем хеш
			RecordEnumeration ramHash = this.hashStore.enumerateRecords(null, null, true);
			// загружаем начальную страницу
			this.canvas = new MainCanvas(this.mainStore, this.hashStore, ramHash);
		
			Display.getDisplay(this).setCurrent(this.canvas);
			
			// создаем видимость прогрузки данных
			this.canvas.setLoading(true);

			// парсим контент
			new Thread(this.canvas).start();

			this.canvas.startWorker();
			// Called last so the id store is read or created once the UI is already showing.
			this.getDeviceId();
		} catch (RecordStoreException ex) {
			// Any store failure during startup ends the application instead of running without
			// storage.
			destroyApp(true);
		}
	}

}
