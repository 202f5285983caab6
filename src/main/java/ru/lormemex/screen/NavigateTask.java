package ru.lormemex.screen;

import java.util.Vector;

import ru.lormemex.config.ConfigParser;
import ru.lormemex.config.HttpClient;

final class NavigateTask implements Runnable {

	private final boolean reload;
	private final String target;
	private final MainCanvas screen;

	NavigateTask(final MainCanvas screen, final String target, final boolean reload) {
		this.screen = screen;
		this.target = target;
		this.reload = reload;
	}

	/**
	 * With a null target this pops one view, unless only the root view is left. Otherwise it pops
	 * toward a view whose title matches the target. The root view is never popped.
	 */
	public final void run() {
		if (target == null && screen.viewStack.size() > 1) {
			screen.currentView().stopSlideshows(true);
			screen.currentView().stopPlayer();
			screen.viewStack.pop();
		} else {
			// pop views until the target title is on top; a trailing '%' matches by prefix
			while (screen.viewStack.size() > 1) {
				// A null target reaches this loop only when the stack holds one view, so the
				// condition is never evaluated. An empty target throws here.
				if ((target.charAt(target.length() - 1) != '%' && !screen.currentView().title.equals(target)) || (target.charAt(target.length() - 1) == '%' && !screen.currentView().title.startsWith(target.substring(0, target.length() - 1)))) {
					screen.currentView().stopSlideshows(true);
					screen.currentView().stopPlayer();
					screen.viewStack.pop();
				} else {
					break;
				}
			}
		}
		final FormScreen currentForm = screen.currentView();
		// The info panel paints the current form while a refresh runs.
		screen.infoView.content = currentForm;
		try {
			// A refresh refetches the page named by the current view's page id and replaces the
			// top view with the result.
			if (reload || screen.currentView().hasPlayer()) {
				final String pageId = screen.currentView().pageId;
				screen.currentView().stopSlideshows(true);
				screen.currentView().stopPlayer();
				final Vector views = new Vector();
				ConfigParser.parse(HttpClient.fetch(true, pageId), screen.imageStore, screen.indexStore, screen.images, new Vector(), new Vector(), views);
				synchronized (MainCanvas.busyFlag) {
					MainCanvas.busyFlag.set(false);
				}
				if (Thread.currentThread() != screen.worker || screen.cancelled) {
					return;
				}
				// The pop happens only after a good parse, so a failed fetch leaves the old view
				// in place.
				screen.viewStack.pop();
				screen.viewStack.push(views.elementAt(0));
				screen.currentView().setSize(screen.getWidth(), screen.getHeight());
			}
			if (!reload) {
				screen.currentView().reset();
			}
			screen.setLoading(false);
			screen.repaint();
			screen.currentView().startPlayer();
		} catch (final Throwable t) {
			if (Thread.currentThread() == screen.worker && !screen.cancelled) {
				// The form captured before the refresh is pushed back when it was popped, so the
				// stack is not left without it.
				if (screen.currentView() != currentForm) {
					screen.viewStack.push(currentForm);
				}
				screen.setLoadingState(false, true);
				screen.repaint();
			}
		}
	}
}
