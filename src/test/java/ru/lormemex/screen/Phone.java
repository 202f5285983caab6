package ru.lormemex.screen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.jar.JarFile;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

import ru.lormemex.MainMidlet;
import stubserver.ApiServer;

/**
 * Starts the MIDlet in MicroEmulator headless, on the system class loader, against the stand-in
 * server of stubs/, and drives it through its canvas as the phone would.
 */
public final class Phone {
	public static ApiServer server;
	/** What MicroEmulator logged and the MIDlet printed, a line each. */
	public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private static File manifest;

	public static void start() throws Exception {
		if (server == null) {
			server = new ApiServer(new File("stubs"), 0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
			manifest = File.createTempFile("client", ".jad");
			try (JarFile jar = new JarFile("target/client.jar"); InputStream in = jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF")); OutputStream out = new FileOutputStream(manifest)) {
				in.transferTo(out);
			}
			Logger.addAppender(event -> log.add(event.getMessage()));
			System.setOut(new PrintStream(new OutputStream() {
				private final ByteArrayOutputStream line = new ByteArrayOutputStream();
				private final PrintStream out = System.out;

				public synchronized void write(int b) {
					out.write(b);
					if (b == '\n') {
						log.add(line.toString());
						line.reset();
					} else {
						line.write(b);
					}
				}
			}, true));
		}
		MainMidlet.AppContext = null;
		Headless.main(new String[] { "--rms", "file", "--propertiesjad", manifest.getPath(), "--usesystemclassloader", "ru.lormemex.Root" });
		waitFor(() -> MainMidlet.AppContext != null && MainMidlet.AppContext.getCanvas() != null);
	}

	/** Starts on empty record stores. */
	public static void startFresh() throws Exception {
		File[] files = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		start();
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	/** Stops the views' players and slideshows, then ends the MIDlet as its exit does. */
	public static void stop() throws Exception {
		if (MainMidlet.AppContext == null || MainMidlet.AppContext.getCanvas() == null) {
			return;
		}
		Stack views = canvas().viewStack;
		for (int i = 0; i < views.size(); i++) {
			((FormScreen) views.elementAt(i)).stopSlideshows(false);
			((FormScreen) views.elementAt(i)).stopPlayer();
		}
		MainMidlet.AppContext.destroyApp(true);
		MainMidlet.AppContext = null;
	}

	public static MainCanvas canvas() {
		return MainMidlet.AppContext.getCanvas();
	}

	public static FormScreen view() {
		return canvas().currentView();
	}

	public static int views() {
		return canvas().viewStack.size();
	}

	/** Waits until the canvas shows a view (not loading, not the info screen). */
	public static void idle() throws Exception {
		waitFor(() -> view() != null && !canvas().getLoadingFlag().isSet() && !infoShown());
	}

	public static boolean infoShown() {
		return screen().contains("\u0000info");
	}

	/** Whether a line of the log holds this text. */
	public static boolean logged(String text) {
		synchronized (log) {
			for (String line : log) {
				if (line.contains(text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Whether a paint draws this text, which may be wrapped over lines. */
	public static boolean shows(String text) {
		return screen().replace('\n', ' ').contains(text);
	}

	/** Presses a key on the phone: a game action such as Canvas.FIRE, or a key code such as -6. The
	 *  key goes through MicroEmulator's event thread, as the phone's do, and has been handled when
	 *  this returns. */
	public static void press(int gameActionOrKeyCode) throws Exception {
		int code = gameActionOrKeyCode < 0 ? gameActionOrKeyCode : canvas().getKeyCode(gameActionOrKeyCode);
		Display display = Display.getDisplay(MainMidlet.AppContext);
		display().keyPressed(code);
		onEventThread(display, () -> {});
	}

	public static void tap(int x, int y) throws Exception {
		display().pointerPressed(x, y);
		onEventThread(Display.getDisplay(MainMidlet.AppContext), () -> {});
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MainMidlet.AppContext).getDisplayAccess();
	}

	/** Runs the action on the event thread, after the events before it. */
	public static void onEventThread(Display display, Action action) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Exception[] error = new Exception[1];
		display.callSerially(() -> {
			try {
				action.run();
			} catch (Exception e) {
				error[0] = e;
			} finally {
				done.countDown();
			}
		});
		// An action that ends the MIDlet leaves the rest of the queue unrun.
		waitFor(() -> done.await(50, TimeUnit.MILLISECONDS) || MIDletBridge.getMIDletContext(MainMidlet.AppContext) == null);
		if (error[0] != null) {
			throw error[0];
		}
	}

	public static void left() throws Exception {
		press(-6);
	}

	public static void right() throws Exception {
		press(-7);
	}

	public static void fire() throws Exception {
		press(Canvas.FIRE);
	}

	/** Opens the page that an action loads and waits for it. */
	public static void open(Action action) throws Exception {
		int before = server.requests.size();
		action.run();
		waitFor(() -> server.requests.size() > before);
		idle();
	}

	/** The text that a paint of the canvas draws, a line for each string; the info screen's logo
	 *  shows as a line "\0info". */
	public static String screen() {
		final StringBuilder text = new StringBuilder();
		final javax.microedition.lcdui.Image logo = ru.lormemex.config.ImageCache.getInstance().getImage(2);
		final Graphics graphics = new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				text.append(s).append('\n');
			}

			public void drawChar(char c, int x, int y, int anchor) {
				text.append(c);
			}

			public void drawImage(javax.microedition.lcdui.Image image, int x, int y, int anchor) {
				if (image == logo) {
					text.append("\u0000info\n");
				}
			}

			public void setClip(int x, int y, int width, int height) {
			}

			public void setColor(int color) {
			}

			public void fillRect(int x, int y, int width, int height) {
			}

			public void setFont(javax.microedition.lcdui.Font font) {
			}
		};
		try {
			onEventThread(Display.getDisplay(MainMidlet.AppContext), () -> canvas().paint(graphics));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return text.toString();
	}

	/** A private or protected field of an object, as the test needs to see it. */
	public static Object field(Object owner, String name) throws Exception {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				java.lang.reflect.Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The id of the item that the current view's list or grid has selected. */
	public static String selected() throws Exception {
		Widget item = ((ru.lormemex.ui.list.AbstractContainer) field(view(), "content")).getSelectedItem();
		return item == null ? null : item.text;
	}

	/** Moves the selection with DOWN until the item with this id is selected. */
	public static void select(String id) throws Exception {
		for (int i = 0; i < 40 && !id.equals(selected()); i++) {
			press(Canvas.DOWN);
		}
		if (!id.equals(selected())) {
			throw new AssertionError("no item " + id);
		}
	}

	/** The fields of the last page request, decoded. */
	public static java.util.Map<String, String> lastPost() throws Exception {
		java.util.Map<String, String> fields = new java.util.HashMap<String, String>();
		for (int i = server.requests.size() - 1; i >= 0; i--) {
			String line = server.requests.get(i);
			if (line.startsWith("POST ")) {
				for (String pair : line.substring(line.lastIndexOf(' ') + 1).split("&")) {
					String[] parts = pair.split("=", 2);
					fields.put(parts[0], java.net.URLDecoder.decode(parts[1], "UTF-8"));
				}
				return fields;
			}
		}
		return fields;
	}

	/** How many requests so far contain this text. */
	public static int requests(String text) {
		int count = 0;
		synchronized (server.requests) {
			for (String line : server.requests) {
				if (line.contains(text)) {
					count++;
				}
			}
		}
		return count;
	}

	public interface Action {
		void run() throws Exception;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}
}
