/*
 * Fetches the page named by the query, parses its views and pushes the first one on top of the
 * canvas view stack. It clears the shared busy flag after parsing and discards the result when
 * this thread is no longer the canvas worker or the request was cancelled. Failures end loading
 * through setLoadingState under the same check.
 */
package ru.lormemex.screen;

import java.util.Vector;

import ru.lormemex.config.ConfigParser;
import ru.lormemex.config.HttpClient;

final class RequestTask implements Runnable {

	private final String query;
	private final MainCanvas screen;

	RequestTask(final MainCanvas screen, final String query) {
		this.screen = screen;
		this.query = query;
	}

	public final void run() {
		System.out.println("before sending request");
		final Vector views = new Vector();
		try {
			ConfigParser.parse(HttpClient.fetch(true, query), screen.imageStore, screen.indexStore, screen.images, new Vector(), new Vector(), views);
			synchronized (MainCanvas.busyFlag) {
				MainCanvas.busyFlag.set(false);
			}
			if (Thread.currentThread() != screen.worker || screen.cancelled) {
				return;
			}
			screen.viewStack.push(views.elementAt(0));
			screen.currentView().setSize(screen.getWidth(), screen.getHeight());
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
