package ru.lormemex.util;

import javax.microedition.lcdui.Font;

/**
 * The system font in the three sizes that SMALLTEXT, MEDIUMTEXT and HUGETEXT name.
 */
public final class FontSet {
	/**
	 * Shared instances, so fonts can be compared by identity, as RulesTest does.
	 */
	public static final Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font medium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font huge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
}
