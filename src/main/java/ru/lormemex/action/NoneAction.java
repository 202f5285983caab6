package ru.lormemex.action;

import java.util.Vector;

public final class NoneAction extends MenuItem {
	public NoneAction(String style, String align) {
		// The style name is passed as the align argument and align as target, so a NoneAction
		// always has an empty style.
		super("", style, null, align);
	}

	public final void perform() {
		// nothing
	}

	public final void applyParams(Vector args) {
		// nothing
	}
}
