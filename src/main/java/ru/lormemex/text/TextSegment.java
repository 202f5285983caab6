package ru.lormemex.text;

import javax.microedition.lcdui.Font;

import ru.lormemex.util.Alignment;
import ru.lormemex.util.FontSet;

/**
 * One piece of server text, "STYLE::TEXT". The style holds tokens separated by ',': "#RRGGBB" is
 * the colour, SMALLTEXT, MEDIUMTEXT or HUGETEXT the font, left, right or center the alignment. A
 * string without "::" is plain text; null is empty. Defaults: black, small font, left.
 */
public final class TextSegment {
	public String text;
	public int color = 0;
	public Font font = FontSet.small;
	/**
	 * 1 is "left" in Alignment.parse's numbering.
	 */
	public int align = 1;

	public TextSegment(String value) {
		this.text = (value == null) ? "" : value;
		// Only the first "::" splits, so "MEDIUMTEXT,right::a::b" leaves the text "a::b".
		int split = this.text.indexOf("::");
		if (split == -1) {
			return;
		}
		String style = this.text.substring(0, split);
		this.text = this.text.substring(split + 2);
		int start = 0;
		// A later token of the same kind overrides an earlier one.
		while (start < style.length()) {
			int end = style.indexOf(',', start);
			if (end == -1) {
				end = style.length();
			}
			String token = style.substring(start, end).trim();
			start = end + 1;
			if (token.startsWith("#")) {
				// Six hex digits, no alpha: "#FF0000" gives 0xFF0000. Bad hex throws
				// NumberFormatException.
				this.color = Integer.parseInt(token.substring(1), 16);
			} else if (token.equals("SMALLTEXT")) {
				this.font = FontSet.small;
			} else if (token.equals("MEDIUMTEXT")) {
				this.font = FontSet.medium;
			} else if (token.equals("HUGETEXT")) {
				this.font = FontSet.huge;
			} else {
				// Unknown tokens, an empty one included, give 0 and leave the alignment as it was.
				int align = Alignment.parse(token);
				if (align != 0) {
					this.align = align;
				}
			}
		}
	}

	public final int getLineHeight() {
		return this.font.getHeight();
	}

	/**
	 * Nothing to keep: TextBlock and MessageItem wrap the text to their width as they paint it.
	 */
	public final void wrap(int width) {
	}
}
