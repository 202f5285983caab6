package ru.lormemex.action;

import java.util.Vector;

import javax.microedition.midlet.MIDletStateChangeException;

import ru.lormemex.MainMidlet;

public final class BackAction extends MenuItem {
	private boolean reload = false;

	public BackAction(String style, String align, String text, boolean reload, String target) {
		super(style, align, text, target);
		this.reload = reload;
	}

	public final void perform() {
		try {
			// "EXIT" and "BACK" are reserved words; any other text is taken as the view to reload.
			if (this.text.equals("EXIT")) {
				MainMidlet.AppContext.destroyApp(true);
			} else if (this.text.equals("BACK")) {
				// Null asks the canvas to go to the previous view; reload asks it to fetch that view
				// anew.
				MainMidlet.AppContext.getCanvas().reloadView(null, this.reload);
			} else {
				MainMidlet.AppContext.getCanvas().reloadView(this.text, this.reload);
			}
		} catch (MIDletStateChangeException e) {
		}
	}

	public final void applyParams(Vector args) {
		this.text = super.substitute(super.template, args);
	}
}
