package ru.lormemex.action;

import java.util.Vector;

public final class NoneAction extends MenuItem {
	public NoneAction(String align, String target) {
		// A NoneAction always has an empty style.
		super("", align, null, target);
	}

	public final void perform() {
		// nothing
	}

	public final void applyParams(Vector args) {
		// nothing
	}
}
