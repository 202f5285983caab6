/*
 * Lays out and draws a block of text segments beside an optional row of images, either
 * word-wrapped over several lines or clipped to a single line. The constructor splits the content
 * into segments, copies the images and parses the background colour. Layout must run before
 * drawing, because it fixes the width and height, the text's horizontal offset past the images and
 * its vertical start. drawContents then paints with those values, and subclasses call it directly
 * with their own colours and mode.
 */
package ru.lormemex.screen.field;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.lormemex.screen.MainCanvas;
import ru.lormemex.screen.Widget;
import ru.lormemex.text.TextSegment;

public class TextBlock extends Widget {

	/**
	 * Horizontal gap after each image, in pixels; it is shared by all blocks and overwritten at
	 * startup from the screen width.
	 */
	public static int imageGap = 5;
	protected TextSegment[] texts;
	private Image[] images;
	protected int bgColor;
	/**
	 * Left edge of the text relative to the block, set by layout to the left padding plus every
	 * image's width and gap.
	 */
	protected int textOffset;
	/**
	 * Vertical start of the text inside the block, chosen so the counted lines sit centred.
	 */
	private int textTop;

	public TextBlock(final String id, final String content, final Vector imageList, final String size, final String colorHex) {
		super(id, size);
		final Vector segments = new Vector();
		int index = 0;
		StringBuffer buffer = new StringBuffer();

		// "||" separates text segments
		while (index < content.length()) {
			// A lone '|' is kept as text and only a pair ends a segment, so "a||b|c" gives the
			// segments "a" and "b|c". Content starting with "||x" yields an empty first segment,
			// which drawing skips.
			if (content.charAt(index) == '|') {
				if (content.substring(index, Math.min(index + 2, content.length())).equals("||")) {
					segments.addElement(new TextSegment(buffer.toString()));
					buffer = new StringBuffer();
					index += 2;
				} else {
					buffer.append(content.charAt(index++));
				}
			} else {
				buffer.append(content.charAt(index++));
			}
		}
		// A trailing "||" leaves an empty buffer, so no empty last segment is added; empty content
		// gives no segments at all.
		if (buffer.length() > 0) {
			segments.addElement(new TextSegment(buffer.toString()));
		}
		texts = new TextSegment[segments.size()];

		for (int i = 0; i < segments.size(); i++) {
			texts[i] = (TextSegment) segments.elementAt(i);
		}
		if (imageList != null && imageList.size() > 0) {
			images = new Image[imageList.size()];
			for (int i = 0; i < images.length; i++) {
				images[i] = (Image) imageList.elementAt(i);
			}
		} else {
			images = null;
		}
		// Hex without a prefix, so "FF0000" gives 0xFF0000; a missing colour means black, and
		// invalid hex throws NumberFormatException.
		if (colorHex != null) {
			bgColor = Integer.valueOf(colorHex, 16);
		} else {
			bgColor = 0;
		}
	}

	public void setSize(final int width, final int height) {
		layout(width, true);
	}

	/**
	 * Computes the block's height for the given width. Height starts at textHeight and grows to
	 * fit the tallest image plus vertical padding. In multiline mode it also grows to fit the
	 * counted wrapped lines plus padding. Single-line mode uses one line of the first segment, so
	 * it needs at least one segment.
	 */
	public final void layout(final int width, final boolean multiline) {
		this.width = width;
		height = textHeight;
		int maxHeight = 0;
		int imageAreaWidth = MainCanvas.paddingX;
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				maxHeight = Math.max(maxHeight, images[i].getHeight());
				imageAreaWidth += images[i].getWidth() + imageGap;
			}
		}
		// Example: paddingX 5, imageGap 6 and two 16-pixel images give textOffset 5 + 22 + 22 =
		// 49.
		textOffset = imageAreaWidth;
		for (int i = 0; i < texts.length; i++) {
			texts[i].wrap(width - MainCanvas.paddingX - textOffset);
		}
		if (maxHeight > 0) {
			height = Math.max(height, maxHeight + 2 * MainCanvas.paddingY);
		}
		if (!multiline) {
			height = Math.max(height, texts[0].getLineHeight() + 2 * MainCanvas.paddingY);
			return;
		}
		int totalTextHeight = 0;

		// count the lines produced by word wrapping
		for (int i = 0; i < texts.length; i++) {
			final String text;
			if (!(text = texts[i].text).equals("")) {
				int currentX = textOffset;
				int charIndex = 0;

				// Mirrors the wrapping in drawContents: a word that would pass the right padding
				// starts a new line, and each non-empty segment adds one more line for its last
				// line, so both methods must change together.
				while (charIndex < text.length()) {
					StringBuffer wordBuffer = new StringBuffer();

					while (charIndex < text.length() && text.charAt(charIndex) != ' ') {
						wordBuffer.append(text.charAt(charIndex++));
					}
					// Skips the space that ended the word; consecutive spaces yield empty words
					// that still add one space width each.
					charIndex++;
					final String word = wordBuffer.toString();
					final int wordWidth = texts[i].font.stringWidth(word);

					if (currentX + wordWidth <= width - MainCanvas.paddingX) {
						currentX += wordWidth + texts[i].font.stringWidth(" ");
					} else {
						totalTextHeight += texts[i].getLineHeight();
						currentX = textOffset + wordWidth + texts[i].font.stringWidth(" ");
					}
				}
				totalTextHeight += texts[i].getLineHeight();
			}
		}
		if (totalTextHeight > 0) {
			height = Math.max(height, totalTextHeight + 2 * MainCanvas.paddingY);
		}
		// Centres the text vertically: with height 40 and 30 pixels of lines, drawing starts 5
		// pixels down.
		textTop = (height - totalTextHeight) / 2;
	}

	/**
	 * Paints the images and text using the values from layout. In multiline mode backColor fills
	 * the whole block; in single-line mode it fills only the area right of the images. A textColor
	 * of -1 keeps each segment's own colour.
	 */
	protected final void drawContents(final Graphics graphics, final int offsetX, final int offsetY, final int backColor, final int textColor, final boolean multiline) {
		if (multiline) {
			graphics.setColor(backColor);
			graphics.fillRect(offsetX, offsetY, width, height);
		}
		int imageX = offsetX + MainCanvas.paddingX;
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				// Each image is centred vertically in the block.
				graphics.drawImage(images[i], imageX, offsetY + (height - images[i].getHeight()) / 2, 0);
				imageX += images[i].getWidth() + imageGap;
			}
		}
		if (!multiline) {
			graphics.setColor(backColor);
			graphics.fillRect(imageX, offsetY, width - imageX + offsetX, height);
		}
		int y = offsetY + textTop;
		for (int i = 0; i < texts.length; i++) {
			int currentX = offsetX + textOffset;
			final String text;
			if (!(text = texts[i].text).equals("")) {
				if (textColor != -1) {
					graphics.setColor(textColor);
				} else {
					graphics.setColor(texts[i].color);
				}
				graphics.setFont(texts[i].font);
				StringBuffer lineBuffer = new StringBuffer();
				int index;
				if (multiline) {
					index = 0;
					while (index < text.length()) {
						StringBuffer wordBuffer = new StringBuffer();

						while (index < text.length() && text.charAt(index) != ' ') {
							wordBuffer.append(text.charAt(index++));
						}
						index++;
						final String word = wordBuffer.toString();
						final int wordWidth = texts[i].font.stringWidth(word);

						// Words that fit are buffered; a word that does not fit first flushes the
						// buffered line and then starts the next line.
						if (currentX + wordWidth <= offsetX + width - MainCanvas.paddingX) {
							lineBuffer.append(word).append(" ");
						} else {
							if (lineBuffer.length() > 0) {
								// Drops the trailing space so alignment measures only visible
								// text.
								lineBuffer.deleteCharAt(lineBuffer.length() - 1);
							}
							final String line = lineBuffer.toString();
							// Align 3 centres the line in the area right of the images, align 1
							// places it at the text offset, and any other value right-aligns it
							// against the padding.
							if (texts[i].align == 3) {
								graphics.drawString(line, offsetX + textOffset + (width - textOffset - texts[i].font.stringWidth(line)) / 2, y, 0);
							} else if (texts[i].align == 1) {
								graphics.drawString(line, offsetX + textOffset, y, 0);
							} else {
								graphics.drawString(line, offsetX + width - MainCanvas.paddingX - texts[i].font.stringWidth(line), y, 0);
							}
							y += texts[i].getLineHeight();
							currentX = offsetX + textOffset;
							lineBuffer.delete(0, lineBuffer.length());
							lineBuffer.append(word).append(" ");
						}
						currentX += wordWidth + texts[i].font.stringWidth(" ");
					}
					// Draws the last, partial line of the segment.
					if (lineBuffer.length() > 0) {
						lineBuffer.deleteCharAt(lineBuffer.length() - 1);
					}
					final String line = lineBuffer.toString();
					if (texts[i].align == 3) {
						graphics.drawString(line, offsetX + textOffset + (width - textOffset - texts[i].font.stringWidth(line)) / 2, y, 0);
					} else if (texts[i].align == 1) {
						graphics.drawString(line, offsetX + textOffset, y, 0);
					} else {
						graphics.drawString(line, offsetX + width - MainCanvas.paddingX - texts[i].font.stringWidth(line), y, 0);
					}
					y += texts[i].getLineHeight();
					lineBuffer.delete(0, lineBuffer.length());
				} else {
					// single line: draw characters while they fit, then the rest or an ellipsis
					int charX = 0;
					index = currentX + MainCanvas.paddingX;
					// Characters are drawn one by one while room for an ellipsis is still left
					// after them.
					while (charX < text.length() && index + texts[i].font.charWidth(text.charAt(charX)) <= offsetX + width - MainCanvas.paddingX - texts[i].font.stringWidth("...")) {
						graphics.drawChar(text.charAt(charX), index, y + (height - texts[i].getLineHeight()) / 2, 0);
						index += texts[i].font.charWidth(text.charAt(charX));
						charX++;
					}
					// What is left is drawn whole when it fits before the right padding; otherwise
					// an ellipsis replaces it.
					if (charX < text.length()) {
						final String remaining = text.substring(charX);

						if (index + texts[i].font.stringWidth(remaining) <= offsetX + width - MainCanvas.paddingX) {
							graphics.drawString(remaining, index, y + (height - texts[i].getLineHeight()) / 2, 0);
						} else {
							graphics.drawString("...", index, y + (height - texts[i].getLineHeight()) / 2, 0);
						}
					}
				}
			}
		}
	}

	/**
	 * Default painting: multiline, on the block's own background, with each segment's own colour.
	 */
	public void paint(final Graphics graphics, final int offsetX, final int offsetY) {
		drawContents(graphics, offsetX, offsetY, bgColor, -1, true);
	}
}
