/*
 * Single-line text field that is edited in a separate system text box. The text box starts with
 * the first segment's text and accepts up to 100 characters under the given constraints. Its OK
 * command copies the entry back into that segment and returns the display to the main canvas.
 * Painting draws an inset white box with a black border inside the field's background.
 */
package ru.lormemex.screen.field;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import ru.lormemex.MainMidlet;
import ru.lormemex.action.ScreenAction;
import ru.lormemex.screen.MainCanvas;

public final class TextInputField extends Selectable implements CommandListener {

	/**
	 * Vertical inset of the input box, in pixels; overwritten at startup from the screen height.
	 */
	public static int padding = 3;
	private String label;
	private Command command;
	private TextBox textBox;

	public TextInputField(final String id, final String text, final Vector images, final String size, final String bgColor, final String label, final int constraints) {
		super(id, text, images, size, bgColor);
		this.label = label;
		command = new Command("OK", Command.OK, 1);
		textBox = new TextBox(label, texts[0].text, 100, constraints);
		textBox.addCommand(command);
		textBox.setCommandListener(this);
		action = new ScreenAction(this);
	}

	public final String getLabel() {
		return label;
	}

	public final TextBox getTextBox() {
		return textBox;
	}

	public final void paint(final Graphics graphics, final int offsetX, final int offsetY) {
		if (selected) {
			graphics.setColor(selectedColor);
		} else {
			graphics.setColor(bgColor);
		}
		graphics.fillRect(offsetX, offsetY, width, height);
		// temporarily shrink the bounds to draw the inset input box
		width -= MainCanvas.paddingX;
		height -= 2 * padding;
		graphics.setColor(0);
		// Black rectangle one pixel larger on each side than the box drawn next, which forms its
		// border.
		graphics.fillRect(offsetX + textOffset - 1, offsetY + padding - 1, width - textOffset + 2, height + 2);
		super.drawContents(graphics, offsetX, offsetY + padding, 0xFFFFFF, -1, false);
		// Restores the bounds so later calls see the full field size again; both changes made
		// above must be undone here.
		width += MainCanvas.paddingX;
		height += 2 * padding;
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		// Only this field's own OK command applies the text, and the display returns to the
		// canvas.
		if (command == this.command) {
			texts[0].text = textBox.getString();
			Display.getDisplay(MainMidlet.AppContext).setCurrent(MainMidlet.AppContext.getCanvas());
		}
	}

	public final String getText() {
		return texts[0].text;
	}

	public final void setSize(final int width, final int height) {
		layout(width, false);
	}
}
