package ru.lormemex.screen;

import java.util.Vector;

import ru.lormemex.config.ConfigParser;
import ru.lormemex.config.HttpClient;
import ru.lormemex.screen.field.TextBlock;
import ru.lormemex.screen.field.TextInputField;
import ru.lormemex.ui.list.ScrollList;
import ru.lormemex.ui.widget.MessageItem;

final class PageLoader implements Runnable {

	private final MainCanvas screen;

	PageLoader(final MainCanvas screen) {
		this.screen = screen;
	}

	/**
	 * Runs on the worker thread. Layout metrics are scaled first so the views built by the parser
	 * measure themselves with them.
	 */
	public final void run() {
		// scale layout metrics to the screen size
		MainCanvas.paddingY = screen.getHeight() / 55;
		MainCanvas.paddingX = screen.getWidth() / 44;
		ScrollList.scrollBarWidth = screen.getWidth() / 34;
		ScrollList.thumbWidth = ScrollList.scrollBarWidth - 2;
		ScrollList.thumbShadowWidth = screen.getWidth() / 120;
		TextBlock.imageGap = MessageItem.imageGap = screen.getWidth() / 35;
		ImageRow.imageSpacing = MessageItem.imageGap;
		TextInputField.padding = screen.getHeight() / 105;
		final Vector keyMapList = new Vector();
		final Vector softKeyList = new Vector();
		final Vector viewList = new Vector();

		try {
			System.out.println("before fucking xml");
			ConfigParser.parse(HttpClient.fetch(true, "0"), MainCanvas.primaryStoreOf(screen), MainCanvas.secondaryStoreOf(screen), MainCanvas.settingsOf(screen), keyMapList, softKeyList, viewList);
			System.out.println("after fucking xml");
			synchronized (MainCanvas.busyFlag) {
				MainCanvas.busyFlag.set(false);
			}
			// ignore the result if this loader was superseded or cancelled
			if (Thread.currentThread() != MainCanvas.workerOf(screen) || MainCanvas.runningOf(screen)) {
				return;
			}
			// Throws if the parser produced no views; the catch then resets loading.
			MainCanvas.viewStackOf(screen).push(viewList.elementAt(0));
			screen.currentView().setSize(screen.getWidth(), screen.getHeight());
			// The key arrays are replaced with new ones sized to the parsed lists, and each entry
			// is unboxed from its Integer.
			MainCanvas.setKeyMap(screen, new int[keyMapList.size()]);
			MainCanvas.setSoftKeyCodes(screen, new int[softKeyList.size()]);
			for (int i = 0; i < keyMapList.size(); i++) {
				MainCanvas.keyMapOf(screen)[i] = ((Integer) keyMapList.elementAt(i));
			}
			for (int i = 0; i < softKeyList.size(); i++) {
				MainCanvas.softKeyCodesOf(screen)[i] = ((Integer) softKeyList.elementAt(i));
			}
			FormScreen.lastDragY = -1;
			screen.setLoading(false);
			screen.repaint();
			screen.currentView().startPlayer();
		} catch (final Throwable t) {
			t.printStackTrace();
			// On failure the screen is reset only when this loader still owns it, so a superseded
			// loader leaves the newer one alone.
			if (Thread.currentThread() == MainCanvas.workerOf(screen) && !MainCanvas.runningOf(screen)) {
				MainCanvas.resetLoading(screen, false, true);
				screen.repaint();
			}
		}
	}
}
