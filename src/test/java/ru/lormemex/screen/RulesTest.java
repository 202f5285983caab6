/*
 * Checks single rules, either through the running MIDlet or directly on its classes. One MIDlet
 * serves the whole class. show parses a hand-written view and pushes it on the canvas stack, and
 * each view test pops it again with back, so the next test starts on the start view.
 */
package ru.lormemex.screen;

import static org.junit.Assert.*;
import static ru.lormemex.screen.Phone.*;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.lormemex.MainMidlet;
import ru.lormemex.action.MenuAction;
import ru.lormemex.action.MenuGroup;
import ru.lormemex.config.ConfigParser;
import ru.lormemex.download.BroadcastLoader;
import ru.lormemex.net.HttpConnector;
import ru.lormemex.net.PageState;
import ru.lormemex.net.QualityRecord;
import ru.lormemex.net.StreamInfo;
import ru.lormemex.net.errors.LoadException;
import ru.lormemex.net.errors.ReadException;
import ru.lormemex.net.errors.ResponseException;
import ru.lormemex.net.events.LoadEvent;
import ru.lormemex.screen.field.TextBlock;
import ru.lormemex.text.TextSegment;
import ru.lormemex.ui.list.AbstractContainer;
import ru.lormemex.ui.list.GridMenu;
import ru.lormemex.ui.widget.PageScreen;
import ru.lormemex.util.FontSet;

/** The rules that the jobs rest on, where a fault would hide. */
public class RulesTest {
	private static final String HOST = "http://v3api.service.example";

	@BeforeClass
	public static void startPhone() throws Exception {
		start();
		idle();
	}

	@AfterClass
	public static void stopPhone() throws Exception {
		stop();
	}

	/** Parses one view as the server would send it and shows it on top of the canvas. */
	private static FormScreen show(String body) throws Exception {
		// Wraps the body in a single view with pid and rpid t, empty top and bottom bars and
		// selection colours, so each test writes only the parts it checks.
		String xml = "<views><view pid=\"t\" rpid=\"t\" sel_bgcolor=\"000000\" sel_fontcolor=\"FFFFFF\"><top/>" + body + "<bottom/></view></views>";
		Vector views = ConfigParser.parse(xml.getBytes(StandardCharsets.UTF_8), canvas().imageStore, canvas().indexStore,
				new Hashtable(), new Vector(), new Vector(), new Vector());
		FormScreen view = (FormScreen) views.elementAt(0);
		// The push and the sizing happen on the event thread, so no paint or key sees the view
		// half set up.
		onEventThread(Display.getDisplay(MainMidlet.AppContext), () -> {
			canvas().viewStack.push(view);
			view.setSize(canvas().getWidth(), canvas().getHeight());
		});
		return view;
	}

	private static void back() throws Exception {
		onEventThread(Display.getDisplay(MainMidlet.AppContext), () -> canvas().viewStack.pop());
	}

	@Test
	public void styleStringsAndSegments() throws Exception {
		// Colour, font and alignment can all come from one style, in any mix.
		TextSegment styled = new TextSegment("#FF0000,HUGETEXT,center::Hi");
		assertEquals("Hi", styled.text);
		assertEquals(0xFF0000, styled.color);
		assertSame(FontSet.huge, styled.font);
		assertEquals(3, styled.align);
		// Only the first :: splits style from text, so later ones stay in the text, and the colour
		// keeps its default of 0.
		TextSegment twice = new TextSegment("MEDIUMTEXT,right::a::b");
		assertEquals("a::b", twice.text);
		assertSame(FontSet.medium, twice.font);
		assertEquals(2, twice.align);
		assertEquals(0, twice.color);
		TextSegment plain = new TextSegment("plain, text");
		assertEquals("plain, text", plain.text);
		assertSame(FontSet.small, plain.font);
		assertEquals(1, plain.align);
		assertEquals("", new TextSegment(null).text);

		// A block splits on ||: the trailing empty piece is dropped, a single | stays, and the
		// first piece's style does not carry to the second.
		TextSegment[] texts = (TextSegment[]) field(new TextBlock("id", "#0000FF::a||b|c||", null, "SMALLTEXT", null), "texts");
		assertEquals(2, texts.length);
		assertEquals("a", texts[0].text);
		assertEquals(0xFF, texts[0].color);
		assertEquals("b|c", texts[1].text);
		assertEquals(0, texts[1].color);
	}

	@Test
	public void placeholdersAreFilledFromTheTemplate() throws Exception {
		MenuAction item = new MenuAction("", "left", "info_{1}_{2}{3", null);
		Vector args = new Vector();
		args.addElement("a");
		args.addElement("b");
		item.applyParams(args);
		// {3 lacks its closing brace, so it stays as written.
		assertEquals("info_a_b{3", field(item, "text"));
		args.removeElementAt(1);
		args.setElementAt("{2}", 0);
		item.applyParams(args);
		// With one argument, {1} becomes the text {2}, which is not filled again because
		// substitution reads the template, and {2} has no argument, so it stays.
		assertEquals("info_{2}_{2}{3", field(item, "text"));
	}

	@Test
	public void serverValuesSplitOnThreeAts() throws Exception {
		PageScreen page = new PageScreen("1", HOST + "/broadcast", "cam1", 0, 3, 1, 144, 176, "3", 0, "SMALLTEXT", null, "000000", "#FFFFFF", "000000", "2");
		// The item's target 7 matches the part's type below, which makes it the item that the
		// event selects.
		MenuAction item = new MenuAction("", "left", "{1}|{2}|{3}|{4}", "7");
		Vector items = new Vector();
		items.addElement(item);
		page.menu = new MenuGroup("left", items);
		PageState part = new PageState();
		part.type = "7";
		part.serverInfo = "a@b@@@@@@c@@d@@@";
		java.lang.reflect.Field current = ru.lormemex.player.VideoPlayer.class.getDeclaredField("current");
		current.setAccessible(true);
		current.set(page.player, part);
		// A part-plays event fills the matching item from the part's server info.
		page.onEvent(new LoadEvent("06", null));
		assertSame(item, page.menu.selected);
		// Split on @@@, a@b@@@@@@c@@d@@@ gives a@b, an empty value and c@@d. The empty piece after
		// the last @@@ is not a value, so {4} stays.
		assertEquals("a@b||c@@d|{4}", field(item, "text"));
	}

	@Test
	public void fieldSoftKeysMergeWithTheFormsByAlignment() throws Exception {
		show("<body type=\"list\"><item type=\"text\" id=\"plain\" name=\"x\"/><item type=\"menu\" id=\"button\" name=\"Button\" value=\"m\"/>"
				+ "<item type=\"ext\" id=\"ext\" name=\"Ext\"><handler type=\"show_msg\" pos=\"right\" name=\"ExtRight\" value=\"m1\"/>"
				+ "<handler type=\"show_msg\" pos=\"right\" name=\"ExtAgain\" value=\"m2\"/><handler type=\"none\" pos=\"center\"/></item></body>"
				+ "<handlers><handler type=\"show_msg\" pos=\"left\" name=\"FormLeft\" value=\"m3\"/><handler type=\"show_msg\" pos=\"right\" name=\"FormRight\" value=\"m3\"/>"
				+ "<handler type=\"fire\" pos=\"center\" name=\"FormFire\"/></handlers>"
				+ "<messages><message message_id=\"m1\" show=\"0\" text=\"first\"/><message message_id=\"m2\" show=\"0\" text=\"second\"/>"
				+ "<message message_id=\"m3\" show=\"0\" text=\"form\"/></messages>");
		// Text items are skipped, so the menu item is selected first and shows the form's three
		// soft keys.
		assertEquals("button", selected());
		assertTrue(shows("FormLeft") && shows("FormRight") && shows("FormFire"));
		press(Canvas.DOWN);
		assertEquals("ext", selected());
		// The ext item's handlers replace the form's right key and, through its none handler, the
		// centre key, while the left key stays the form's.
		assertTrue(shows("FormLeft") && shows("ExtRight") && shows("ExtAgain"));
		assertFalse(shows("FormRight") || shows("FormFire"));
		right();
		assertTrue(shows("second"));
		fire();
		left();
		assertTrue(shows("form"));
		fire();
		back();
	}

	@Test
	public void listWrapsAtBothEnds() throws Exception {
		show("<body type=\"list\"><item type=\"text\" id=\"head\" name=\"head\"/><item type=\"none\" id=\"a\" name=\"a\"/>"
				+ "<item type=\"text\" id=\"mid\" name=\"mid\"/><item type=\"none\" id=\"b\" name=\"b\"/><item type=\"text\" id=\"tail\" name=\"tail\"/></body>");
		// Only the none items can be selected, and the text items are passed over.
		assertEquals("a", selected());
		press(Canvas.DOWN);
		assertEquals("b", selected());
		press(Canvas.DOWN);
		assertEquals("a", selected());
		press(Canvas.UP);
		assertEquals("b", selected());
		int top = ((Widget) field(view(), "topBar")).height;
		tap(10, top + 1);
		assertEquals("b", selected());
		back();
	}

	@Test
	public void gridCountsItsLinesAndCells() throws Exception {
		StringBuilder cells = new StringBuilder();
		for (int i = 1; i <= 7; i++) {
			cells.append("<cell id=\"c" + i + "\" name=\"Cell " + i + "\" type=\"show_msg\" value=\"m\" path=\"" + HOST + "/img/\" sel=\"cell_on.png\" unsel=\"cell_off.png\"/>");
		}
		show("<body type=\"grid\" rows=\"0\" columns=\"3\">" + cells + "</body><handlers><handler type=\"fire\" pos=\"center\"/></handlers>"
				+ "<messages><message message_id=\"m\" show=\"0\" text=\"opened\"/></messages>");
		GridMenu grid = (GridMenu) field(view(), "content");
		assertEquals(3, grid.columns);
		// With rows 0 the grid derives its rows, and seven cells in three columns need three.
		assertEquals(3, grid.rows);
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		assertEquals("c7", selected());
		press(Canvas.DOWN);
		// The picks match a step of one row, that is three cells, taken modulo the cell count: c7
		// is index 6, 6 + 3 = 9, and 9 mod 7 = 2, which is c3.
		assertEquals("c3", selected());
		press(Canvas.UP);
		assertEquals("c7", selected());
		int x = grid.gapX + grid.cellWidth + grid.gapX + 1;
		// x falls one pixel into the second column, and y skips the top bar, contentHeight plus 2,
		// one gap, one cell and another gap.
		int y = ((Widget) field(view(), "topBar")).height + grid.contentHeight + 2 + grid.gapY + grid.cellHeight + grid.gapY + 1;
		tap(x, y);
		// Second row and second column give index 3 + 1 = 4, which is c5, and the first tap only
		// selects it.
		assertEquals("c5", selected());
		assertFalse(shows("opened"));
		tap(x, y);
		assertTrue(shows("opened"));
		fire();
		back();
	}

	@Test
	public void aFailedRefreshLeavesTheViewOnceOnTheStack() throws Exception {
		show("<body type=\"list\"><item type=\"text\" id=\"x\" name=\"x\"/></body>"
				+ "<handlers><handler type=\"back\" pos=\"left\" name=\"Again\" value=\"t\" reload=\"true\"/></handlers>");
		int before = views();
		left();
		// The reload of t fails, and the info screen shows.
		waitFor(() -> infoShown());
		fire();
		// Dismissing the info screen must not leave a second copy of the view on the stack.
		assertEquals(before, views());
		back();
	}

	@Test
	public void tabStripKeepsItsTabsInPlaceWhenStepped() throws Exception {
		StringBuilder tabs = new StringBuilder();
		for (int i = 1; i <= 4; i++) {
			tabs.append("<tab id=\"t" + i + "\" name=\"Tab " + i + "\" type=\"none\" path=\"" + HOST + "/img/\" img_sel=\"flag1.png\"/>");
		}
		show("<top><item type=\"tabs\" id=\"strip\">" + tabs + "</item></top><body type=\"list\"><item type=\"text\" id=\"x\" name=\"x\"/></body>");
		AbstractContainer strip = (AbstractContainer) ((Object[]) field(field(view(), "topBar"), "items"))[0];
		int right = canvas().getKeyCode(Canvas.RIGHT);
		for (int i = 0; i < 3; i++) {
			onEventThread(Display.getDisplay(MainMidlet.AppContext), () -> canvas().keyRepeated(right));
		}
		// A tap just right of the left arrow lands on the first tab.
		tap(ru.lormemex.config.ImageCache.getInstance().getImage(3).getWidth() + 2, 2);
		assertEquals("t1", strip.getSelectedItem().text);
		back();
	}

	/**
	 * Forces the measured speed and then asks the loader's private quality choice for the next
	 * part.
	 */
	private static QualityRecord quality(BroadcastLoader loader, float speed) throws Exception {
		java.lang.reflect.Field measured = BroadcastLoader.class.getDeclaredField("speed");
		measured.setAccessible(true);
		measured.setFloat(loader, speed);
		Method select = BroadcastLoader.class.getDeclaredMethod("selectQuality");
		select.setAccessible(true);
		try {
			return (QualityRecord) select.invoke(loader);
		} catch (java.lang.reflect.InvocationTargetException e) {
			// A reflective call wraps whatever the method throws, so rethrowing the cause lets
			// callers catch LoadException itself.
			throw (Exception) e.getCause();
		}
	}

	@Test
	public void qualityFollowsTheMeasuredSpeedWithinTheLimits() throws Exception {
		BroadcastLoader loader = new BroadcastLoader();
		loader.configure(HOST + "/broadcast", "u", "cam1", 1, 0, 3, 0, false, "3", "2");
		assertEquals(1, quality(loader, 0).index);
		assertEquals(2, quality(loader, 2.0F).index);
		// A very high speed is held to index 3, the highest of the setup's four bitrates.
		assertEquals(3, quality(loader, 100).index);
		QualityRecord slow = quality(loader, 0.1F);
		assertEquals(0, slow.index);
		assertEquals(2000, slow.bitrate);
		assertEquals("cam1@@@+70001234567", slow.status);
		loader.configure(HOST + "/broadcast", "u", "cam1", 1, 1, 2, 4000, false, "3", "2");
		// With the other limits of this configure call, even a high speed stays at index 1.
		assertEquals(1, quality(loader, 100).index);
		loader.configure(HOST + "/broadcast", "u", "nothing", 1, 0, 3, 0, false, "3", "2");
		// A channel with no setup makes the choice fail with LoadException.
		try {
			quality(loader, 0);
			fail();
		} catch (LoadException expected) {
		}
	}

	@Test
	public void connectorReadsSetupHeadersAndSizesParts() throws Exception {
		// Setup values come from the response headers, here a duration of 4 and four bitrates.
		StreamInfo info = new HttpConnector().getSetupData(HOST + "/broadcast?user_id=h&query_type=setup&channel_id=cam1");
		assertEquals(4, info.duration);
		assertEquals(4, info.bitrates.size());
		assertEquals(Integer.valueOf(16000), info.bitrates.elementAt(3));
		assertEquals("cam1", info.source);
		// The title arrives as bytes held one per char, so re-reading them as UTF-8 restores the
		// text.
		assertEquals("Кольцевая дорога", new String(info.title.getBytes("ISO-8859-1"), "UTF-8"));
		assertEquals("1", info.description);
		String part = HOST + "/broadcast?user_id=h&query_type=getvid&quality=2";
		assertEquals(4000, new HttpConnector().download(part, 0).length);
		byte[] longer = new HttpConnector().download(part, 4100);
		assertEquals(4100, longer.length);
		assertEquals(0, longer[4099]);
		try {
			new HttpConnector().getSetupData(HOST + "/broadcast?user_id=h&query_type=setup&channel_id=none");
			fail();
		} catch (ResponseException expected) {
		}
		try {
			// A reply that is not a setup, such as an image, fails to read.
			new HttpConnector().getSetupData(HOST + "/img/icon.png");
			fail();
		} catch (ReadException expected) {
		}
		try {
			new HttpConnector().download(HOST + "/img/none.png", 0);
			fail();
		} catch (ResponseException expected) {
		}
	}
}
