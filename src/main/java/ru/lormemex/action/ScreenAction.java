/*
 * Opens a text input field for editing by making the field's text box the current display; the
 * action's own text is null and parameters are ignored.
 */
package ru.lormemex.action;

import java.util.Vector;

import javax.microedition.lcdui.Display;

import ru.lormemex.MainMidlet;
import ru.lormemex.screen.field.TextInputField;

public final class ScreenAction extends MenuItem {
	private TextInputField screen;

	public ScreenAction(TextInputField screen) {
		super(null, null, null, null);
		this.screen = screen;
	}
	

	public final void perform(){
		Display.getDisplay(MainMidlet.AppContext).setCurrent(screen.getTextBox());
	}

	public final void applyParams(Vector args) {
		// nothing
	}
}
