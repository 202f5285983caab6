/*
 * Stops whatever the canvas is loading and returns to the current view, restarting its player and
 * repainting; with no current view it quits the application instead.
 */
package ru.lormemex.action;

import java.util.Vector;

import javax.microedition.midlet.MIDletStateChangeException;

import ru.lormemex.MainMidlet;

public final class RefreshAction extends MenuItem {
	public RefreshAction(String style, String align) {
		super(style, align, null, null);
	}

	public final void perform() {
		
		// No view to return to means the refresh ends the app.
		if (MainMidlet.AppContext.getCanvas().currentView() == null) {
			try {
				MainMidlet.AppContext.destroyApp(true);
			} catch (MIDletStateChangeException e) {
			}

			return;
		}

		MainMidlet.AppContext.getCanvas().requestStop();

		MainMidlet.AppContext.getCanvas().setLoading(false);
		if (MainMidlet.AppContext.getCanvas().currentView() != null) {
			MainMidlet.AppContext.getCanvas().currentView().startPlayer();
			MainMidlet.AppContext.getCanvas().repaint();
		}
		
	}

	public final void applyParams(Vector args) {
		// nothing
	}
}
