/*
 * Draws a one-row status strip: a coloured background, an optional icon centred vertically, and
 * styled text. The text is word-wrapped by hand during paint and cut off with ".." when another
 * line would not fit the height. The row height comes either from a digit string or from a named
 * font size plus vertical padding. setText must run before paint can draw text, and it uses the
 * inherited width, so that width must already be set. Height always equals rowHeight, whatever the
 * text length.
 */
package ru.lormemex.ui.widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.lormemex.util.FontSet;
import ru.lormemex.screen.MainCanvas;
import ru.lormemex.screen.Widget;
import ru.lormemex.text.TextSegment;

public final class MessageItem extends Widget {

    private int rowHeight;
    private String stylePrefix;
    private int color;
    private TextSegment body = null;
    private Image icon;
    private int textOffset;

    public MessageItem(String color, String stylePrefix, String heightStr, Image icon) {
        super("");

        // flag stays true only when every char is a digit. An empty string also passes the check,
        // and then Integer.valueOf throws NumberFormatException.
        boolean flag = true;
        for (int i = 0; i < heightStr.length(); i++) {
            if (!(heightStr.charAt(i) >= '0' && heightStr.charAt(i) <= '9')) {
                flag = false;
                break;
            }
        }
        if (flag) {
            rowHeight = Integer.valueOf(heightStr).intValue();
        } else {
            // A named size gives font height plus padding on both sides, e.g. a 12-pixel font with
            // paddingY 3 gives 18. Any other non-numeric value uses the small font.
            if (heightStr.equals("HUGETEXT")) {
                rowHeight = FontSet.huge.getHeight() + 2 * MainCanvas.paddingY;
            } else if (heightStr.equals("MEDIUMTEXT")) {
                rowHeight = FontSet.medium.getHeight() + 2 * MainCanvas.paddingY;
            } else {
                rowHeight = FontSet.small.getHeight() + 2 * MainCanvas.paddingY;
            }
        }

        // A null colour falls back to white. The hex string is parsed in radix 16, e.g. "FF0000"
        // gives 0xFF0000.
        if (color == null) {
            color = "FFFFFF";
        }

        // Prepended with "::" to every text passed to setText, before the text goes to
        // TextSegment.
        this.stylePrefix = stylePrefix + "::";
        this.color = Integer.valueOf(color, 16).intValue();
        this.icon = icon;
    }

    /**
     * Can only lower the row height, never raise it.
     */
    public final void clampHeight(int h) {
        rowHeight = Math.min(rowHeight, h);
    }

    /**
     * Pixel gap between the icon and the text. It is static, so it is shared by every item.
     */
    public static int imageGap = 5;

    public final void setText(String text) {
        TextSegment body = new TextSegment(stylePrefix + text);
        height = 0;

        int x = MainCanvas.paddingX;
        if (icon != null) {
            x += icon.getWidth() + imageGap;
        }
        // The text starts at paddingX plus the icon width and the gap, e.g. paddingX 4 with a
        // 16-pixel icon gives 25.
        textOffset = x;

        body.wrap(width - MainCanvas.paddingX - textOffset);

        height = rowHeight;
        // Assigned only after wrapping, so paint keeps using the previous segment until the new
        // one is complete.
        this.body = body;
    }

    public final int getHeight2() {
        return rowHeight;
    }

    public final void paint(Graphics graphics, int x, int y) {
        int x2 = x;
        int y2 = y;
        graphics.setColor(this.color);
        graphics.fillRect(x2, y2, width, rowHeight);

        x2 += MainCanvas.paddingX;

        if (icon != null) {
            // Centres the icon in the row, e.g. a row of 20 with an icon of 16 draws it 2 pixels
            // down.
            graphics.drawImage(icon, x2, y2 + (rowHeight - icon.getHeight()) / 2, 0);
        }

        // x2 tracks where the next word would end up on the current line.
        x2 = x + textOffset;

        TextSegment textBlock;
        if ((textBlock = this.body) != null) {
            y2 += MainCanvas.paddingY;
            String text;
            if (!(text = textBlock.text).equals("")) {
                graphics.setColor(textBlock.color);
                graphics.setFont(textBlock.font);
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < text.length();) {
                    StringBuffer word = new StringBuffer();
                    while (i < text.length() && text.charAt(i) != ' ') {
                        word.append(text.charAt(i++));
                    }
                    i++;
                    String w;
                    int wordWidth = textBlock.font.stringWidth(w = word.toString());
                    // Если текущее слово не влазит в строку, рисуем строку и начинаем слово с новой строки:
                    if (x2 + wordWidth <= x + width - MainCanvas.paddingX) {
                        stringBuffer.append(w).append(" ");
                    } else {
                        // The trailing space is dropped before the line is measured for alignment.
                        if (stringBuffer.length() > 0) {
                            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
                        }
                        String s2 = stringBuffer.toString();
                        // align 3 centres the line, 1 aligns it left, anything else aligns it right
                        if (textBlock.align == 3) {
                            // Centres within the area right of textOffset, e.g. width 200,
                            // textOffset 25 and a 100-wide line start at x+62. x2 then becomes
                            // x+162, the line's right end, where ".." would go.
                            graphics.drawString(s2, x + textOffset + (width - textOffset - textBlock.font.stringWidth(s2)) / 2, y2, 0);
                            x2 = x + textOffset + (width - textOffset + textBlock.font.stringWidth(s2)) / 2;
                        } else if (textBlock.align == 1) {
                            graphics.drawString(s2, x + textOffset, y2, 0);
                            x2 = x + textOffset + textBlock.font.stringWidth(s2);
                        } else {
                            // Any align value other than 1 or 3 right-aligns the line against the
                            // right padding.
                            graphics.drawString(s2, x + width - MainCanvas.paddingX - textBlock.font.stringWidth(s2), y2, 0);
                            x2 = x + width - MainCanvas.paddingX;
                        }
                        y2 += textBlock.getLineHeight();

                        // Stops when one more line would pass the height, drawing ".." after the
                        // line just drawn. The word in w is never drawn. With height 18, line
                        // height 12 and paddingY 3, y2 is 15 after the first line, and 27 > 18
                        // ends painting.
                        if (y2 - y + textBlock.getLineHeight() > height) {
                            graphics.drawString("..", x2, y2 - textBlock.getLineHeight(), 0);
                            return;
                        }

                        stringBuffer.delete(0, stringBuffer.length());
                        x2 = x + textOffset;
                        // The word that did not fit starts the new line.
                        stringBuffer.append(w).append(" ");
                    }
                    // Both branches advance the pen by the word width plus one space width.
                    x2 += wordWidth + textBlock.font.stringWidth(" ");
                }
                // Рисуем последнюю строку:
                if (stringBuffer.length() > 0) {
                    // Same trailing-space removal and alignment as above, applied to the last,
                    // unfinished line.
                    stringBuffer.deleteCharAt(stringBuffer.length() - 1);
                }
                String s3 = stringBuffer.toString();
                if (textBlock.align == 3) {
                    graphics.drawString(s3, x + textOffset + (width - textOffset - textBlock.font.stringWidth(s3)) / 2, y2, 0);
                } else if (textBlock.align == 1) {
                    graphics.drawString(s3, x + textOffset, y2, 0);
                } else {
                    graphics.drawString(s3, x + width - MainCanvas.paddingX - textBlock.font.stringWidth(s3), y2, 0);
                }
                y2 += textBlock.getLineHeight();
                stringBuffer.delete(0, stringBuffer.length());
            }
        }
    }
}
