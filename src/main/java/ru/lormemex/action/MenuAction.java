/*
 * Switches the canvas to the view named by text, whose placeholders applyParams fills from the
 * template.
 */
package ru.lormemex.action;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

import ru.lormemex.MainMidlet;

public final class MenuAction extends MenuItem {
	public MenuAction(String style, String align, String text, String target) {
		super(style, align, text, target);
	}

	public final void perform() {
		try {
			// Load errors are only printed; nothing is retried or shown to the user.
			MainMidlet.AppContext.getCanvas().loadView(this.text);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public final void applyParams(Vector args) {
		this.text = super.substitute(super.template, args);
	}
}
