/*
 * Started by ArrowScrollStrip on each change of selection; it sleeps, then, holding the shared
 * application lock, compares the strip's current selection with the index it was given.
 */
package ru.lormemex.ui.list;

import ru.lormemex.MainMidlet;
import ru.lormemex.screen.Widget;

// Fires the item's action once the selection has stayed on it for 1.5 s
final class FocusTimer implements Runnable {
    private final int index;
    private final ArrowScrollStrip owner;

    FocusTimer(ArrowScrollStrip owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    public final void run() {
        try {
            // An interrupted or failed sleep is ignored, and the check then simply runs early.
            Thread.sleep(1500L);
        } catch (Throwable e) {
        }

        synchronized (MainMidlet.AppContext.getLock()) {
            if (owner.selectedIndex == index) {
                Widget item = owner.items[index];
                item.action.perform();
            }
        }
    }
}
