/*
 * Base for the menu entries: each holds a style, an alignment code, an action text with its
 * template and a target, paints its label at the bottom edge of the canvas and acts through
 * perform. The static create maps a type name to a concrete subclass, and applyParams in
 * subclasses rebuilds text from the unchanged template by filling {1}, {2} and so on.
 */
package ru.lormemex.action;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.lormemex.MainMidlet;
import ru.lormemex.text.TextSegment;
import ru.lormemex.util.Alignment;
import ru.lormemex.screen.MainCanvas;

public abstract class MenuItem {	
	protected String target;
	protected String text;
	protected String template;

	private TextSegment style;
	private int align;

	public final int getAlign() { return this.align; }

	public abstract void perform();

	protected MenuItem(String styleName, String alignName, String text, String target) {
		this.style = new TextSegment(styleName);
		this.align = Alignment.parse(alignName);
		// template keeps the unsubstituted text so repeated applyParams calls always start from
		// the original placeholders.
		this.template = this.text = text;
		this.target = target;
	}
	
	public int getWidth() {
		// An empty label measures zero in both directions, so an unlabelled item occupies no room.
		if (this.style.text.equals("")) return 0;
		else return this.style.font.stringWidth(this.style.text);
	}
	public int getHeight() {
		if (this.style.text.equals("")) return 0;
		else return this.style.font.getHeight();
	}

	public void paint(Graphics g) {
		final MainCanvas canvas = MainMidlet.AppContext.getCanvas();

		g.setFont(this.style.font);
		g.setColor(this.style.color);

		// 1 - по левому краю, 2 - по правому, иначе по центру
		if (this.align == 1) g.drawString(this.style.text, MainCanvas.paddingX, canvas.getHeight() - MainCanvas.paddingY, Graphics.BOTTOM | Graphics.LEFT);
		else if (this.align == 2) g.drawString(this.style.text, canvas.getWidth() - MainCanvas.paddingX, canvas.getHeight() - MainCanvas.paddingY, Graphics.BOTTOM | Graphics.RIGHT);
		else g.drawString(this.style.text, canvas.getWidth() / 2, canvas.getHeight() - MainCanvas.paddingY, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public abstract void applyParams(Vector args);
	
	/**
	 * Replaces {1} with the first argument, {2} with the second and so on, one pass per argument
	 * over the previous result; e.g. template "{1}x{2}" with args "5" and "7" gives "5x7".
	 */
	protected final String substitute(String template, Vector args) {
		String result = template;
		
		for (int i = 0; i < args.size(); i++) {
			result = MenuItem.replacePlaceholder(result, (String) args.elementAt(i), "{" + Integer.toString(i + 1) + "}");
		}
		
		return result;
	}

	// static
	private static String replacePlaceholder(String s, String replacement, String placeholder) {
		// Copies s one character at a time and checks only at each '{' whether the placeholder
		// starts there; a match emits the replacement and skips the placeholder, e.g. "a{1}b" with
		// "{1}" and "Z" gives "aZb".
		StringBuffer result = new StringBuffer();
		int i, ch;
	        
		for (i = 0; i < s.length();) {
			ch = s.charAt(i);
	    	
			if (ch == '{') {
				// Near the end of the string the substring is shorter than the placeholder, so it
				// cannot equal the placeholder and is copied as is.
				String substring = s.substring(i, Math.min(i + placeholder.length(), s.length()));
				
				if (substring.equals(placeholder)) {
					result.append(replacement);
					i += placeholder.length();
				} else {
					result.append(s.charAt(i++));
				}
			} else {
		    	result.append(s.charAt(i++));
		    }
		}
		
		return result.toString();
	}
			
	// static
	public static MenuItem create(String type, String text, String phone, String successTarget, String failureTarget, boolean reload, String styleName) {
		if (type.equals("menu"))
			return new MenuAction(styleName, null, text, null);

		if (type.equals("link"))
			return new LinkAction(styleName, null, text, null);

		if (type.equals("call"))
			return new CallAction(styleName, null, text, null);
	
		if (type.equals("back"))
			return new BackAction(styleName, null, text, reload, null);
	
		if (type.equals("sms"))
			return new SmsAction(styleName, null, text, phone, successTarget, failureTarget, null);
	
		if (type.equals("none"))
			return new NoneAction(null, null);

		if (type.equals("show_msg"))
			return new MessageHandler(styleName, null, text, null);
			
		return null;
	}
			
}
