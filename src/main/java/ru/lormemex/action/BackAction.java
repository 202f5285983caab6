package ru.lormemex.action;

import java.util.Vector;

import javax.microedition.midlet.MIDletStateChangeException;

import ru.lormemex.MainMidlet;

public final class BackAction extends MenuItem {
	private boolean keepHistory = false;

	public BackAction(String style, String align, String text, boolean keepHistory, String target) {
		super(style, align, text, target);
		this.keepHistory = keepHistory;
	}

	public final void perform() {
		try {
			// "EXIT" and "BACK" are reserved words; any other text is taken as the view to reload.
			if (this.text.equals("EXIT")) {
				MainMidlet.AppContext.destroyApp(true);
			} else if (this.text.equals("BACK")) {
				// Null asks the canvas to go to the previous view; keepHistory controls whether
				// history is kept.
				MainMidlet.AppContext.getCanvas().reloadView(null, this.keepHistory);
			} else {
				MainMidlet.AppContext.getCanvas().reloadView(this.text, this.keepHistory);
			}
		} catch (MIDletStateChangeException e) {
		}
	}

	public final void applyParams(Vector args) {
		this.text = super.substitute(super.template, args);
	}
}
