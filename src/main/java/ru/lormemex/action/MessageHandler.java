package ru.lormemex.action;

import java.util.Vector;

import ru.lormemex.MainMidlet;

public final class MessageHandler extends MenuItem {
	public MessageHandler(String style, String align, String text, String target) {
		super(style, align, text, target);
	}

	/**
	 * The text is the message_id of the current view's message to show.
	 */
	public final void perform() {
		// Selecting a message id as a tab is how the view shows that message; the repaint draws
		// it.
		MainMidlet.AppContext.getCanvas().currentView().selectTab(this.text);
		MainMidlet.AppContext.getCanvas().repaint();
	}

	public final void applyParams(Vector args) {
		// Built from the template every time, so earlier substitutions never pile up.
		this.text = super.substitute(super.template, args);
	}
}
