/*
 * Starts a voice call to the number in text through a tel: platform request; applyParams first
 * fills the number's placeholders from the template, and a missing handler is ignored.
 */
package ru.lormemex.action;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import ru.lormemex.MainMidlet;

public final class CallAction extends MenuItem {
	public CallAction(String style, String align, String text, String target) {
		super(style, align, text, target);
	}

	public final void perform() {
		try {
			MainMidlet.AppContext.platformRequest("tel:" + this.text);
		} catch (ConnectionNotFoundException e) {
		}
	}

	public final void applyParams(Vector args) {
		this.text = super.substitute(super.template, args);
	}	
}
