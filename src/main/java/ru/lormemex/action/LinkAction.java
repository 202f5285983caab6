/*
 * Hands the URL in text to the platform to open, after applyParams has filled its placeholders
 * from the template; if no handler exists the request is dropped.
 */
package ru.lormemex.action;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import ru.lormemex.MainMidlet;

public final class LinkAction extends MenuItem {
	public LinkAction(String style, String align, String text, String target) {
		super(style, align, text, target);
	}

	public final void perform() {
		try {
			MainMidlet.AppContext.platformRequest(this.text);
		} catch (ConnectionNotFoundException e) {
		}

	}

	public final void applyParams(Vector args) {
		this.text = super.substitute(super.template, args);
	}
}
