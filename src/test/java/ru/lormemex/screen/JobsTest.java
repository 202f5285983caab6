/*
 * Drives each user-facing job end to end through Phone: keys and taps go to the running MIDlet,
 * and the tests check what the canvas paints and which requests reach the test server. setUp waits
 * for an idle start page. tearDown clears the server delay so that a slow test cannot slow the
 * next one, then stops the MIDlet.
 */
package ru.lormemex.screen;

import static org.junit.Assert.*;
import static ru.lormemex.screen.Phone.*;

import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.microemu.MIDletBridge;

import ru.lormemex.MainMidlet;
import ru.lormemex.screen.field.TextInputField;
import ru.lormemex.ui.list.AbstractContainer;
import ru.lormemex.ui.list.GridMenu;
import ru.lormemex.ui.widget.PageScreen;

/** One short test for each job, through the MIDlet as MicroEmulator runs it. */
public class JobsTest {
	@Before
	public void setUp() throws Exception {
		start();
		idle();
	}

	@After
	public void tearDown() throws Exception {
		server.delayMillis = 0;
		stop();
	}

	/**
	 * Fires the item and waits for a new request and an idle view, so the caller sees the opened
	 * page.
	 */
	private static void openItem(String id) throws Exception {
		select(id);
		open(() -> fire());
	}

	@Test
	public void startAsksForTheStartPageAndKeepsTheDeviceId() throws Exception {
		// The start request asks for page 0 and reports the emulated 176 by 220 screen and the
		// platform.
		Map<String, String> request = lastPost();
		assertEquals("0", request.get("pid"));
		assertEquals("java-midp2", request.get("app_string"));
		assertEquals("176", request.get("width"));
		assertEquals("220", request.get("height"));
		assertEquals("MicroEmulator-2.0", request.get("platform"));
		assertEquals("1", request.get("video_supported"));
		assertEquals("main", view().title);
		assertTrue(shows("Grid"));
		// A pause and resume, as on an incoming call, keeps the running canvas and asks nothing.
		MainCanvas shown = canvas();
		// No new request may follow the resume, and the half-second sleep gives one time to arrive
		// before the count is compared.
		int asked = server.requests.size();
		MIDletBridge.getMIDletAccess(MainMidlet.AppContext).pauseApp();
		MIDletBridge.getMIDletAccess(MainMidlet.AppContext).startApp();
		assertSame(shown, canvas());
		assertSame(shown, Display.getDisplay(MainMidlet.AppContext).getCurrent());
		Thread.sleep(500);
		assertEquals(asked, server.requests.size());
		stop();
		start();
		idle();
		// A full stop and start sends the same device id, so the id outlives the MIDlet.
		assertEquals(request.get("id"), lastPost().get("id"));
	}

	@Test
	public void listMovesScrollsAndTaps() throws Exception {
		Widget grid = ((AbstractContainer) field(view(), "content")).getSelectedItem();
		// Top bar height plus the grid item's height plus two lands just inside the second item,
		// tabs.
		int y = ((Widget) field(view(), "topBar")).height + grid.height + 2;
		tap(20, y);
		assertEquals("tabs", selected());
		// The first tap only selects, and a tap on the selected item opens it.
		open(() -> tap(20, y));
		assertEquals("tabs", lastPost().get("pid"));
		right();
		idle();
		press(Canvas.UP);
		assertEquals("grid", selected());
		select("exit");
		assertTrue(shows("Exit"));
		assertFalse(shows("Tabs"));
	}

	@Test
	public void gridMovesBetweenCellsAndOpensOne() throws Exception {
		openItem("grid");
		GridMenu grid = (GridMenu) field(view(), "content");
		assertTrue(grid.contentHeight + 2 + grid.columns * (grid.cellHeight + grid.gapY) <= grid.height);
		assertEquals("c1", selected());
		// Moves wrap: LEFT from c1 lands on c6, and RIGHT from c6 returns to c1.
		press(Canvas.LEFT);
		assertEquals("c6", selected());
		assertTrue(shows("To the start"));
		press(Canvas.UP);
		assertEquals("c4", selected());
		assertTrue(shows("Sends a vote"));
		press(Canvas.DOWN);
		press(Canvas.RIGHT);
		assertEquals("c1", selected());
		open(() -> fire());
		assertEquals("news", lastPost().get("pid"));
	}

	@Test
	public void tabRunsItsActionAfterItStaysChosen() throws Exception {
		openItem("tabs");
		// Counts the requests that hold this encoded pid, so the end can check that exactly one
		// more was sent.
		int grids = requests("pid=%67%72%69%64");
		assertTrue(shows("News"));
		press(Canvas.RIGHT);
		assertTrue(shows("Start"));
		press(Canvas.LEFT);
		press(Canvas.LEFT);
		assertTrue(shows("Grid"));
		// Stepping through tabs runs no action at once, since a second later the last request
		// still asks for tabs.
		Thread.sleep(1000);
		assertEquals("tabs", lastPost().get("pid"));
		waitFor(() -> "grid".equals(lastPost().get("pid")));
		idle();
		assertEquals("grid", view().title);
		Thread.sleep(1000);
		// Passing over tabs sent nothing, and only the tab that stayed chosen ran its action,
		// once.
		assertEquals(grids + 1, requests("pid=%67%72%69%64"));
	}

	@Test
	public void pagesOpenAndGoBack() throws Exception {
		openItem("form");
		open(() -> left());
		// Main, the form and the page that the form's left key opens make three views on the
		// stack.
		assertEquals(3, views());
		select("to_main");
		fire();
		idle();
		assertEquals("main", view().title);
		assertEquals(1, views());
		openItem("form");
		open(() -> left());
		select("to_form");
		fire();
		idle();
		assertEquals("form", view().title);
		assertEquals(2, views());
		open(() -> left());
		// Reloading the form keeps its title and sends one more request for it.
		int asked = requests("pid=%66%6f%72%6d");
		select("again");
		open(() -> fire());
		assertEquals("form", view().title);
		assertEquals(asked + 1, requests("pid=%66%6f%72%6d"));
		right();
		idle();
		assertEquals("main", view().title);
		right();
		assertNull(MIDletBridge.getMIDletContext(MainMidlet.AppContext));
		MainMidlet.AppContext = null;
	}

	@Test
	public void formSendsWhatWasTyped() throws Exception {
		openItem("form");
		assertEquals("nick", selected());
		fire();
		waitFor(() -> Display.getDisplay(MainMidlet.AppContext).getCurrent() instanceof TextBox);
		TextBox box = (TextBox) Display.getDisplay(MainMidlet.AppContext).getCurrent();
		assertEquals("Guest", box.getString());
		box.setString("Anna");
		TextInputField field = (TextInputField) ((AbstractContainer) field(view(), "content")).getSelectedItem();
		display().commandAction((Command) field(field, "command"), box);
		waitFor(() -> Display.getDisplay(MainMidlet.AppContext).getCurrent() == canvas());
		open(() -> left());
		// Fields are posted as name::value pairs joined by **.
		assertEquals("nick::Anna**city::Moscow", lastPost().get("formfields"));
		assertTrue(shows("Hello, Anna from Moscow!"));
	}

	@Test
	public void extItemBringsItsOwnSoftKeys() throws Exception {
		assertTrue(shows("Help"));
		select("ext");
		assertTrue(shows("Open"));
		assertFalse(shows("Help"));
		open(() -> left());
		assertEquals("news", lastPost().get("pid"));
	}

	@Test
	public void messagesShowAndClose() throws Exception {
		left();
		assertTrue(shows("Arrows move, FIRE opens, the soft keys act."));
		fire();
		assertFalse(shows("Arrows move"));
		select("about");
		fire();
		assertTrue(shows("A thin client that draws the pages of its server."));
		fire();
		// The news page opens with a message over its list, and FIRE closes it to reveal the
		// stories.
		openItem("news");
		assertTrue(shows("Today's stories are below."));
		fire();
		assertFalse(shows("Today's stories"));
		assertTrue(shows("Story 1"));
	}

	@Test
	public void linkAndCallGoToThePlatform() throws Exception {
		select("link");
		fire();
		select("call");
		fire();
		// Links and calls go to the platform, which MicroEmulator logs instead of opening.
		waitFor(() -> logged("MIDlet requests that the device handle the following URL: http://www.service.example/")
				&& logged("MIDlet requests that the device handle the following URL: tel:+70001234567"));
	}

	@Test
	public void smsReachesItsSuccessOrFailureView() throws Exception {
		openItem("sms");
		// The SMS goes to its number with its text, and then the success view loads.
		assertTrue(logged("SMS to sms://5555: SUBSCRIBE"));
		assertEquals("sms_ok", view().title);
		right();
		idle();
		openItem("sms_empty");
		assertEquals("sms_fail", view().title);
	}

	@Test
	public void previewSlidesAdvanceAndStopWhenCovered() throws Exception {
		openItem("news");
		fire();
		AnimatedImage slides = (AnimatedImage) ((Object[]) field(field(view(), "content"), "items"))[0];
		// Slides load while they play: the third image is fetched once and shown, and then the
		// show wraps to the first.
		waitFor(() -> requests("slide3.png") == 1 && slides.currentFrame == 2);
		waitFor(() -> slides.currentFrame == 0);
		open(() -> fire());
		// A page opened on top stops the covered view's slideshow.
		assertTrue(slides.stopped);
		Thread.sleep(1500);
		int frame = slides.currentFrame;
		Thread.sleep(1500);
		assertEquals(frame, slides.currentFrame);
	}

	@Test
	public void imagesComeFromTheStoresAfterARestart() throws Exception {
		stop();
		int icons = requests("img/icon.png");
		int logos = requests("img/logo.png");
		startFresh();
		idle();
		assertEquals(icons + 1, requests("img/icon.png"));
		assertEquals(logos + 1, requests("img/logo.png"));
		stop();
		start();
		idle();
		// A normal restart fetches neither image again, because both come from the record stores.
		assertEquals(icons + 1, requests("img/icon.png"));
		assertEquals(logos + 1, requests("img/logo.png"));
		assertTrue(shows("Start"));
	}

	@Test
	public void cancelDropsASlowRequest() throws Exception {
		// Each response is held for two seconds, long enough for the Cancel soft key to appear.
		server.delayMillis = 2000;
		select("grid");
		fire();
		waitFor(() -> shows("Cancel"));
		right();
		assertEquals("main", view().title);
		// Waiting past the delay shows that the late response opens no view.
		Thread.sleep(2500);
		assertEquals("main", view().title);
		assertEquals(1, views());
		stop();
		start();
		// After a restart, the right key on the start view ends the MIDlet.
		right();
		assertNull(MIDletBridge.getMIDletContext(MainMidlet.AppContext));
		MainMidlet.AppContext = null;
	}

	@Test
	public void failedRequestShowsTheInfoScreen() throws Exception {
		select("missing");
		fire();
		waitFor(() -> infoShown());
		// A repeated UP while the info screen shows must not move the list underneath.
		int up = canvas().getKeyCode(Canvas.UP);
		onEventThread(Display.getDisplay(MainMidlet.AppContext), () -> canvas().keyRepeated(up));
		assertEquals("missing", selected());
		fire();
		assertFalse(infoShown());
		assertEquals("main", view().title);
	}

	@Test
	public void broadcastPlaysPartsAndFollowsTheVideo() throws Exception {
		openItem("player1");
		waitFor(() -> requests("query_type=getvid") >= 3 && shows("Кольцевая дорога"));
		// The first part is asked for at quality 2 with these query fields.
		assertTrue(requests("getvid&client_type=java&version=3&lng_id=2&quality=2&") >= 1);
		assertTrue(requests("quality=4&") >= 2);
		assertEquals(0, requests("quality=5&"));
		assertTrue(shows("About"));
		open(() -> left());
		assertEquals("info_cam1", lastPost().get("pid"));
		right();
		idle();
		right();
		idle();
		openItem("player2");
		PageScreen page = (PageScreen) field(view(), "playerView");
		waitFor(() -> page.player.getCurrent() != null);
		assertFalse(page.player.isFullScreen());
		fire();
		assertTrue(page.player.isFullScreen());
		fire();
		assertFalse(page.player.isFullScreen());
		right();
		idle();
		select("offair");
		fire();
		waitFor(() -> infoShown());
	}
}
