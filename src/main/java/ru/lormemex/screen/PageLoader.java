/*
 * Loads the first page at startup and installs it on the main canvas. It first derives static
 * layout metrics from the canvas size, then fetches page "0", parses it into soft-key codes and
 * views, and clears the shared busy flag. The results are applied only while this thread is still
 * the canvas worker and the load was not cancelled. In that case the first parsed view is pushed,
 * sized, painted and its player started, and any failure ends loading through setLoadingState
 * under the same worker check.
 */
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

	public final void run() {
		// scale layout metrics to the screen size
		MainCanvas.paddingY = screen.getHeight() / 55;
		// Each metric is an integer fraction of the canvas size: on a 240x320 canvas paddingY is
		// 320/55 = 5, paddingX is 240/44 = 5, the scroll bar is 240/34 = 7 pixels with a 5-pixel
		// thumb, and the image gap is 240/35 = 6.
		MainCanvas.paddingX = screen.getWidth() / 44;
		ScrollList.scrollBarWidth = screen.getWidth() / 34;
		ScrollList.thumbWidth = ScrollList.scrollBarWidth - 2;
		ScrollList.thumbShadowWidth = screen.getWidth() / 120;
		TextBlock.imageGap = MessageItem.imageGap = screen.getWidth() / 35;
		ImageRow.imageSpacing = MessageItem.imageGap;
		TextInputField.padding = screen.getHeight() / 105;
		final Vector leftSoftKeyList = new Vector();
		final Vector rightSoftKeyList = new Vector();
		final Vector viewList = new Vector();

		try {
			System.out.println("before fucking xml");
			ConfigParser.parse(HttpClient.fetch(true, "0"), screen.imageStore, screen.indexStore, screen.images, leftSoftKeyList, rightSoftKeyList, viewList);
			System.out.println("after fucking xml");
			synchronized (MainCanvas.busyFlag) {
				MainCanvas.busyFlag.set(false);
			}
			// ignore the result if this loader was superseded or cancelled
			if (Thread.currentThread() != screen.worker || screen.cancelled) {
				return;
			}
			// A parse that yields no views makes elementAt(0) throw, which lands in the catch
			// below.
			screen.viewStack.push(viewList.elementAt(0));
			screen.currentView().setSize(screen.getWidth(), screen.getHeight());
			screen.leftSoftKeys = new int[leftSoftKeyList.size()];
			screen.rightSoftKeys = new int[rightSoftKeyList.size()];
			for (int i = 0; i < leftSoftKeyList.size(); i++) {
				screen.leftSoftKeys[i] = ((Integer) leftSoftKeyList.elementAt(i));
			}
			for (int i = 0; i < rightSoftKeyList.size(); i++) {
				screen.rightSoftKeys[i] = ((Integer) rightSoftKeyList.elementAt(i));
			}
			FormScreen.lastDragY = -1;
			screen.setLoading(false);
			screen.repaint();
			screen.currentView().startPlayer();
		} catch (final Throwable t) {
			t.printStackTrace();
			if (Thread.currentThread() == screen.worker && !screen.cancelled) {
				screen.setLoadingState(false, true);
				screen.repaint();
			}
		}
	}
}
