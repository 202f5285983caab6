/*
 * Builds and drives a full-screen form: the constructor sorts the supplied parts into a top bar, a
 * bottom bar, a list or grid container or a page view, and soft-key actions, then setSize lays
 * them out, paint draws them, and the key, pointer and drag handlers route input to them. Two
 * modes share the state. While tabMode is set, the current tab (activeTabKey if set, otherwise
 * tabs at activeTabIndex) owns painting and soft keys, and its BackItem moves to the next enabled
 * tab or leaves tab mode and calls startPlayer. Outside tab mode, form actions are merged by
 * alignment with the actions of a selected ItemListField, and alignment 1, 2 or any other value
 * maps to the left, right or center soft key. setSize is expected before paint and pointer
 * handling, since it sets width, height and the bar heights they read.
 */
package ru.lormemex.screen;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.lormemex.MainMidlet;
import ru.lormemex.action.BackItem;
import ru.lormemex.action.MenuGroup;
import ru.lormemex.action.MenuItem;
import ru.lormemex.screen.field.ItemListField;
import ru.lormemex.ui.list.AbstractContainer;
import ru.lormemex.ui.list.GridMenu;
import ru.lormemex.ui.list.GroupPanel;
import ru.lormemex.ui.list.ScrollList;
import ru.lormemex.ui.widget.PageScreen;
import ru.lormemex.screen.widget.TextPairPanel;

/**
 * Full-screen form made of a top bar, a bottom bar, one main area, and soft-key actions. The main
 * area is either a list or grid container or a page view. The view's messages, its tabs here, take
 * over painting and input until they are finished.
 */
public final class FormScreen extends Widget {

    public String title;

    public String pageId;

    /**
     * List or grid area drawn below the top bar, or null when the form holds a page view instead;
     * most handlers branch on whether it is a GridMenu or treat it as a ScrollList.
     */
    private AbstractContainer content;

    /**
     * The GroupPanel titled "top"; it is painted at the form origin, and its height offsets the
     * body, the content coordinates and the pointer hit tests.
     */
    private GroupPanel topBar;

    /**
     * Any other GroupPanel; it is painted flush with the bottom edge, and its height is taken off
     * the body height in setSize.
     */
    private GroupPanel bottomBar;

    /**
     * Y of the last accepted drag point in the scrollbar strip, or -1 when no drag is under way;
     * being static, it is shared by every FormScreen.
     */
    public static int lastDragY = -1;

    /**
     * RGB fill for the whole form, parsed from a hex string in the constructor, or 0 when no code
     * is given.
     */
    private int backgroundColor;

    /**
     * Form-level soft-key actions in the order given; outside tab mode they are merged with the
     * selected ItemListField's actions on each paint and each input event.
     */
    private MenuItem[] items;

    /**
     * Enabled tabs only, in constructor order; activeTabIndex walks this vector and tab mode ends
     * once the index reaches its size.
     */
    private Vector tabs;

    /**
     * Every tab, enabled or not, keyed by messageId; a repeated messageId keeps the last entry
     * because Hashtable.put replaces the earlier one.
     */
    private Hashtable tabMap;

    /**
     * messageId of a tab opened through selectTab; while non-null it wins over activeTabIndex in
     * paint and in every handler.
     */
    private String activeTabKey;

    /**
     * True while a tab owns painting and input; set by an enabled tab in the constructor or by
     * selectTab, cleared when the last tab's BackItem fires.
     */
    private boolean tabMode;

    /**
     * Index into tabs of the current sequential tab, incremented by each BackItem on a tab that
     * was not opened by key.
     */
    private int activeTabIndex;

    /**
     * Page view used when no container is given; setSize positions it and its player, and it also
     * gets painted over the body in both modes.
     */
    private PageScreen playerView;

    /**
     * formContents is sorted by type. The GroupPanel titled "top" becomes the top bar, and any
     * other GroupPanel becomes the bottom bar. If several entries of one kind are given, the last
     * one is kept. Only enabled tabNames entries join the tab sequence, but every entry can be
     * reached by its message id through selectTab.
     */
    public FormScreen(String pageId, String title, String selBgColor, String selFontColor, String backgroundColorCode, String activeTab, Vector formContents, Vector formActions, Vector tabNames) {
        super("");
        content = null;
        playerView = null;
        activeTabKey = null;
        tabMode = false;
        activeTabIndex = 0;
        tabs = new Vector();
        tabMap = new Hashtable();
        // tabMode turns true as soon as one tab is enabled, so such a form opens on
        // tabs.elementAt(0) with activeTabIndex 0.
        for (int i = 0; i < tabNames.size(); i++) {
            TextPairPanel row = ((TextPairPanel) tabNames.elementAt(i));
            if (row.enabled) {
                tabMode = true;
                tabs.addElement(tabNames.elementAt(i));
            }
            tabMap.put(((TextPairPanel) tabNames.elementAt(i)).messageId, tabNames.elementAt(i));
        }
        this.pageId = pageId;
        this.title = title;
        // Parsed as base 16, so "FF0000" gives 0xFF0000; Integer.valueOf throws
        // NumberFormatException for a string that is not hex.
        if (backgroundColorCode != null) {
            backgroundColor = Integer.valueOf(backgroundColorCode, 16).intValue();
        } else {
            backgroundColor = 0;
        }
        // Each formActions element is cast to MenuItem, so any other type throws
        // ClassCastException here.
        items = new MenuItem[formActions.size()];
        for (int i = 0; i < formActions.size(); i++) {
            items[i] = ((MenuItem) formActions.elementAt(i));
        }
        activeTabIndex = 0;
        // GroupPanel is tested before AbstractContainer, so a GroupPanel always becomes a bar and
        // never the content; elements of no listed type are skipped.
        for (int i = 0; i < formContents.size(); i++) {
            if ((formContents.elementAt(i) instanceof GroupPanel)) {
                GroupPanel container = (GroupPanel) formContents.elementAt(i);
                // The match is exact and case-sensitive; a panel titled "Top" becomes the bottom
                // bar.
                if (container.title.equals("top")) {
                    topBar = container;
                } else {
                    bottomBar = container;
                }
            } else if ((formContents.elementAt(i) instanceof AbstractContainer)) {
                content = ((AbstractContainer) formContents.elementAt(i));
            } else if ((formContents.elementAt(i) instanceof PageScreen)) {
                playerView = (PageScreen) formContents.elementAt(i);
            }
        }
        // activeTab preselects an item in the container by key, and ScrollList content also gets
        // the selection colors.
        if (content != null) {
            content.selectByKey(activeTab);
            if ((content instanceof ScrollList)) {
                ((ScrollList) content).propagateValue(selBgColor, selFontColor);
            }
            // When the key matched nothing, getSelectedIndex is -1; activate(false) is called only
            // then and only if something can be selected, so a found selection is left alone.
            int newIndex = content.getSelectedIndex();
            if (newIndex == -1 && content.hasSelectableItems()) {
                content.activate(false);
            }
        }
    }

    /**
     * Opens any tab by messageId, even a disabled one; an unknown id changes nothing.
     * activeTabIndex is untouched, so when this tab's BackItem fires, tab mode resumes on the
     * current sequential tab if activeTabIndex is still below tabs.size().
     */
    public void selectTab(String tabTitle) {
        if (tabMap.get(tabTitle) != null) {
            activeTabKey = tabTitle;
            tabMode = true;
        }
    }

    /**
     * Stores the size and widens the bars and container before relayout, so the bar heights read
     * below reflect the new width.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        topBar.setWidth(width);
        if (content != null) {
            content.setWidth(width);
        }
        bottomBar.setWidth(width);
        // Both bars are relaid out before the body is sized, because the body height is height
        // minus both bar heights.
        topBar.relayout();
        bottomBar.relayout();
        if (content != null) {
            // Content that is not a GridMenu is cast to ScrollList and given the body height,
            // revalidated and scrolled so the selection stays in view.
            if ((content instanceof GridMenu)) {
                content.height = height - topBar.height - bottomBar.height;
                // Leftover space is split into rows+1 and columns+1 equal gaps; for example height
                // 200, contentHeight 20, 3 rows of 50 gives (200-20-2-150)/4 = 7, and width 240
                // with 3 columns of 60 gives (240-180)/4 = 15. The int cast truncates, and a grid
                // larger than its area gets a negative gap.
                GridMenu grid = (GridMenu) content;
                // spread rows and columns evenly over the available area
                grid.gapY = (int) ((double) (grid.height - grid.contentHeight - 2 - grid.rows * grid.cellHeight) / (grid.rows + 1));
                grid.gapX = (int) ((double) (grid.width - grid.columns * grid.cellWidth) / (grid.columns + 1));
            } else {
                ((ScrollList) content).setViewHeight(height - topBar.height - bottomBar.height);
                ((ScrollList) content).revalidate();
                ((ScrollList) content).scrollToSelection();
            }
        } else {
            // Without a container the body is measured from the canvas height, not from this
            // form's height.
            int progressHeight = MainMidlet.AppContext.getCanvas().getHeight() - topBar.height - bottomBar.height;
            // center the page content between the bars
            playerView.statusItem.clampHeight(Math.max(0, progressHeight - playerView.viewHeight));
            // Example: canvas 320, bars 30 and 40 give 250; a view of 180 clamps the status item
            // to 70, and with a status height of 40 videoY is 30 + (250-40-180)/2 = 45. A
            // full-screen height of 240 gives fullScreenY (320-240)/2 = 40; Math.max keeps both at
            // 0 or more when the view is taller.
            playerView.videoY = topBar.height + Math.max(0, (progressHeight - playerView.statusItem.getHeight2() - playerView.viewHeight) / 2);
            playerView.fullScreenY = Math.max(0, (MainMidlet.AppContext.getCanvas().getHeight() - playerView.fullScreenHeight) / 2);
            // The player is placed at the left edge on the row computed above.
            playerView.player.setPosition(0, playerView.videoY);
            playerView.statusItem.setWidth(width);
            // The first MenuGroup among the form actions becomes the page view's menu; later
            // groups are ignored.
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    if ((items[i] instanceof MenuGroup)) {
                        playerView.menu = (MenuGroup) items[i];
                        break;
                    }
                }
            }
        }
    }

    /**
     * Draws back to front: form fill, page-view backdrop, container, both bars, then the soft keys
     * and any overlays for the current mode.
     */
    public void paint(Graphics g, int offsetX, int offsetY) {
        g.setColor(backgroundColor);
        g.fillRect(offsetX, offsetY, width, height);
        // With a page view, the body between the bars gets the view's own backColor over the form
        // color.
        if (playerView != null) {
            g.setColor(playerView.backColor);
            g.fillRect(offsetX, offsetY + topBar.height, width, height - topBar.height - bottomBar.height);
        }
        if (content != null) {
            content.paint(g, offsetX, offsetY + topBar.height);
        }
        topBar.paint(g, offsetX, offsetY);
        // The bottom bar's y is height minus its own height.
        bottomBar.paint(g, offsetX, height - bottomBar.height);
        if (!tabMode) {
            Widget selectedElement = null;
            if (content != null) {
                selectedElement = content.getSelectedItem();
            }
            // Soft keys are merged so that a field action replaces the form action sharing its
            // alignment and keeps that form action's place in the order.
            Vector combinedItems = new Vector();
            MenuItem[] additionalItems = new MenuItem[0];
            if (selectedElement != null && (selectedElement instanceof ItemListField)) {
                additionalItems = ((ItemListField) selectedElement).items;
            }
            boolean[] itemAdded = new boolean[additionalItems.length];
            // Example: form actions aligned 1, 2, 3 and field actions aligned 3 (A) and 1 (B) give
            // B, the form's right action, A. The inner break takes only the first field action of
            // each alignment.
            for (int i = 0; i < items.length; i++) {
                boolean added = false;
                for (int j = 0; j < additionalItems.length; j++) {
                    if (items[i].getAlign() == additionalItems[j].getAlign()) {
                        combinedItems.addElement(additionalItems[j]);
                        added = true;
                        itemAdded[j] = true;
                        break;
                    }
                }
                if (!added) {
                    combinedItems.addElement(items[i]);
                }
            }
            // Field actions whose alignment no form action has are appended after the merged ones,
            // so they are still drawn.
            for (int i = 0; i < additionalItems.length; i++) {
                if (!itemAdded[i]) {
                    combinedItems.addElement(additionalItems[i]);
                }
            }
            // No soft key is drawn while the canvas loading flag is set.
            if (!MainMidlet.AppContext.getCanvas().getLoadingFlag().isSet()) {
                for (int i = 0; i < combinedItems.size(); i++) {
                    MenuItem action = (MenuItem) combinedItems.elementAt(i);
                    // A back action is drawn only when it would do something. That means there is
                    // no content, or a plain (non-list) item is selected, and also there is no
                    // page view or the page view can switch to full screen (the Sony player).
                    if (!(action instanceof BackItem) || ((

                                    content == null

                                            || (content.hasSelection() && (selectedElement == null || !(selectedElement instanceof ItemListField)))

                                    ) && (playerView == null || playerView.player.isLegacyMode()))) {
                        action.paint(g);
                    }
                }
            }
            // Page-view layers are painted after the soft keys: the status item sits just above
            // the bottom bar, then the blank, background and loading layers in that order.
            if (playerView != null) {
                playerView.paintStatus(g, 0, height - bottomBar.height - playerView.statusItem.getHeight2());
                playerView.paintBlank(g);
                playerView.paintBackground(g);
                playerView.paintLoading(g);
            }
        } else {
            // In tab mode the page-view layers go first, so the tab panel and its soft keys are
            // drawn on top of them.
            if (playerView != null) {
                playerView.paintStatus(g, 0, height - bottomBar.height - playerView.statusItem.getHeight2());
                playerView.paintBlank(g);
                playerView.paintBackground(g);
                playerView.paintLoading(g);
            }
            MenuItem[] tabItems = null;
            // The tab opened by key wins over the sequential one; its panel is painted first and
            // its items are used as soft keys.
            if (activeTabKey != null) {
                ((TextPairPanel) tabMap.get(activeTabKey)).paint(g, offsetX, offsetY);
                tabItems = ((TextPairPanel) tabMap.get(activeTabKey)).items;
            } else {
                ((TextPairPanel) tabs.elementAt(activeTabIndex)).paint(g, offsetX, offsetY);
                tabItems = ((TextPairPanel) tabs.elementAt(activeTabIndex)).items;
            }
            // As outside tab mode, the tab's soft keys are hidden while the loading flag is set.
            if (!MainMidlet.AppContext.getCanvas().getLoadingFlag().isSet()) {
                for (int i = 0; i < tabItems.length; i++) {
                    tabItems[i].paint(g);
                }
            }
        }
    }

    /**
     * Handles synthetic navigation from drags and taps, by game action. FIRE activates the center
     * action, using the same rules as the FIRE key.
     */
    private void handleAutoScroll(int gameAction, boolean focus) {
        if (gameAction == Canvas.FIRE) {
            if (tabMode) {
                MenuItem centerAction = null;
                MenuItem[] tabItems = null;
                if (activeTabKey != null) {
                    tabItems = ((TextPairPanel) tabMap.get(activeTabKey)).items;
                } else {
                    tabItems = ((TextPairPanel) tabs.elementAt(activeTabIndex)).items;
                }
                for (int i = 0; i < tabItems.length; i++) {
                    // Only alignment 3 counts as center here, and the last such item wins; the key
                    // and tap handlers instead treat any alignment other than 1 and 2 as center.
                    if (tabItems[i].getAlign() == 3) {
                        centerAction = tabItems[i];
                    }
                }
                if (centerAction != null) {
                    // BackItem on a tab: a key-opened tab just closes; otherwise the index
                    // advances. With two enabled tabs, index 0 becomes 1 and tab mode stays on;
                    // the next press makes it 2, tab mode ends and the form takes over.
                    if ((centerAction instanceof BackItem)) {
                        if (activeTabKey != null) {
                            activeTabKey = null;
                            tabMode = false;
                        } else {
                            activeTabIndex += 1;
                            tabMode = false;
                        }
                        if (activeTabIndex < tabs.size()) {
                            tabMode = true;
                        }
                        // startPlayer runs after tabMode is settled, so it starts the player only
                        // once the last tab has closed.
                        startPlayer();
                    } else {
                        centerAction.perform();
                    }
                }
            } else {
                Widget selectedWidget = null;
                MenuItem centerAction = null;
                MenuItem[] tabItems = null;
                if (content != null) {
                    selectedWidget = content.getSelectedItem();
                }
                // The same merge as paint, keeping only the center action: a field action replaces
                // a form action of the same alignment.
                tabItems = new MenuItem[0];
                if (selectedWidget != null && (selectedWidget instanceof ItemListField)) {
                    tabItems = ((ItemListField) selectedWidget).items;
                }
                boolean[] itemAdded = new boolean[tabItems.length];
                for (int i = 0; i < items.length; i++) {
                    boolean added = false;
                    for (int j = 0; j < tabItems.length; j++) {
                        if (items[i].getAlign() == tabItems[j].getAlign()) {
                            if (tabItems[j].getAlign() == 3) {
                                centerAction = tabItems[j];
                            }
                            added = true;
                            itemAdded[j] = true;
                            break;
                        }
                    }
                    // A form center action counts only when no field action took its alignment.
                    if (!added && items[i].getAlign() == 3) {
                        centerAction = items[i];
                    }
                }
                // An unmatched field action of alignment 3 is checked last and replaces any center
                // found above.
                for (int i = 0; i < tabItems.length; i++) {
                    if ((!itemAdded[i]) && (tabItems[i].getAlign() == 3)) {
                        centerAction = tabItems[i];
                    }
                }
                if (centerAction != null) {
                    if ((centerAction instanceof BackItem)) {
                        // The selected item's own action runs only when it is a plain widget
                        // rather than an ItemListField and the container reports a selection.
                        if ((selectedWidget != null) && (content != null) && (content.hasSelection()) && (!(selectedWidget instanceof ItemListField))) {
                            selectedWidget.action.perform();
                        }
                        // If the page view can switch to full screen, it toggles through the page
                        // screen as well. Both branches can run on one press.
                        if ((playerView != null) && (playerView.player.isLegacyMode())) {
                            playerView.toggleFullScreen();
                        }
                    } else {
                        centerAction.perform();
                    }
                }
            }
        } else {
            // RIGHT and LEFT cycle the top bar's children forward and backward. UP and DOWN scroll a
            // ScrollList up and down by a step of 10.
            if ((gameAction == Canvas.RIGHT) && (topBar != null)) {
                topBar.scrollChildren(false, focus, false);
                return;
            }
            if ((gameAction == Canvas.LEFT) && (topBar != null)) {
                topBar.scrollChildren(true, focus, false);
                return;
            }
            // UP and DOWN do nothing here for GridMenu content or when there is no container.
            if (content != null) {
                if ((content instanceof ScrollList)) {
                    if (gameAction == Canvas.UP) {
                        ((ScrollList) content).scroll(true, focus, false, 10.0D);
                    } else if (gameAction == Canvas.DOWN) {
                        ((ScrollList) content).scroll(false, focus, false, 10.0D);
                    }
                }
            }
        }
    }

    /**
     * activate is passed on to container navigation and top-bar scrolling; dispatchKey always
     * passes false.
     */
    public void handleKeyPress(int keyCode, int[] leftKeys, int[] rightKeys, boolean activate) {
        // The raw key code is mapped to a game action for the arrow and FIRE checks, while the
        // soft keys are matched on the raw code against leftKeys and rightKeys.
        int gameAction = MainMidlet.AppContext.getCanvas().getGameAction(keyCode);
        if (tabMode) {
            MenuItem leftAction = null;
            MenuItem rightAction = null;
            MenuItem centerAction = null;
            MenuItem[] tabItems = null;
            if (activeTabKey != null) {
                tabItems = ((TextPairPanel) tabMap.get(activeTabKey)).items;
            } else {
                tabItems = ((TextPairPanel) tabs.elementAt(activeTabIndex)).items;
            }
            // Any alignment other than 1 and 2 counts as center here; when several items share an
            // alignment, the last one wins.
            for (int i = 0; i < tabItems.length; i++) {
                if (tabItems[i].getAlign() == 1) {
                    leftAction = tabItems[i];
                } else if (tabItems[i].getAlign() == 2) {
                    rightAction = tabItems[i];
                } else {
                    centerAction = tabItems[i];
                }
            }
            // FIRE always goes to the center action, whatever the left and right
            // key lists hold.
            if (gameAction == Canvas.FIRE) {
                if (centerAction != null) {
                    // Same tab advance as on a tap: a key-opened tab closes; otherwise
                    // activeTabIndex moves on and tab mode stays only while it is below
                    // tabs.size().
                    if ((centerAction instanceof BackItem)) {
                        if (activeTabKey != null) {
                            activeTabKey = null;
                            tabMode = false;
                        } else {
                            activeTabIndex += 1;
                            tabMode = false;
                        }
                        if (activeTabIndex < tabs.size()) {
                            tabMode = true;
                        }
                        startPlayer();
                    } else {
                        centerAction.perform();
                    }
                }
            } else {
                // leftKeys is checked before rightKeys, so a code in both fires the left action;
                // if there is no left action, the code can still match rightKeys.
                if (leftAction != null) {
                    for (int i = 0; i < leftKeys.length; i++) {
                        if (keyCode == leftKeys[i]) {
                            if ((leftAction instanceof BackItem)) {
                                if (activeTabKey != null) {
                                    activeTabKey = null;
                                    tabMode = false;
                                } else {
                                    activeTabIndex += 1;
                                    tabMode = false;
                                }
                                if (activeTabIndex < tabs.size()) {
                                    tabMode = true;
                                }
                                startPlayer();
                            } else {
                                leftAction.perform();
                            }
                            // Returning at once keeps one press from also firing the right action.
                            return;
                        }
                    }
                }
                if (rightAction != null) {
                    for (int i = 0; i < rightKeys.length; i++) {
                        if (keyCode == rightKeys[i]) {
                            if ((rightAction instanceof BackItem)) {
                                if (activeTabKey != null) {
                                    activeTabKey = null;
                                    tabMode = false;
                                } else {
                                    activeTabIndex += 1;
                                    tabMode = false;
                                }
                                if (activeTabIndex < tabs.size()) {
                                    tabMode = true;
                                }
                                startPlayer();
                            } else {
                                rightAction.perform();
                            }
                            return;
                        }
                    }
                }
            }
        } else {
            Widget selectedWidget = null;
            if (content != null) {
                selectedWidget = content.getSelectedItem();
            }
            // On a grid with a selection, RIGHT moves it forward with wraparound, for example
            // index 4 of 5 goes to (4+1)%5 = 0; the top bar is scrolled in the same press.
            if (gameAction == Canvas.RIGHT) {
                if ((content != null) && (content.getSelectedIndex() != -1) && ((content instanceof GridMenu))) {
                    content.transferSelection(content.getSelectedIndex(), (content.getSelectedIndex() + 1) % content.getItemCount());
                }
                if (topBar != null) {
                    topBar.scrollChildren(false, activate, true);
                }
            } else if (gameAction == Canvas.LEFT) {
                if ((content != null) && (content.getSelectedIndex() != -1) && ((content instanceof GridMenu))) {
                    // Adding the item count keeps the dividend non-negative, since Java's % keeps
                    // the sign: index 0 of 5 gives (0-1+5)%5 = 4.
                    content.transferSelection(content.getSelectedIndex(), (content.getSelectedIndex() - 1 + content.getItemCount()) % content.getItemCount());
                }
                if (topBar != null) {
                    topBar.scrollChildren(true, activate, true);
                }
            } else if (gameAction == Canvas.UP) {
                // UP and DOWN need a container; a page-view form ignores them.
                if (content == null) {
                    return;
                }
                content.navigate(true, activate);
            } else if (gameAction == Canvas.DOWN) {
                if (content == null) {
                    return;
                }
                content.navigate(false, activate);
            } else {
                // Other keys resolve all three soft keys with the same merge as paint, so the
                // action pressed is the one drawn in that place.
                MenuItem leftAction = null;
                MenuItem rightAction = null;
                MenuItem centerAction = null;
                MenuItem[] tabItems = null;
                tabItems = new MenuItem[0];
                if (selectedWidget != null && (selectedWidget instanceof ItemListField)) {
                    tabItems = ((ItemListField) selectedWidget).items;
                }
                boolean[] itemAdded = new boolean[tabItems.length];
                for (int i = 0; i < items.length; i++) {
                    boolean added = false;
                    for (int j = 0; j < tabItems.length; j++) {
                        if (items[i].getAlign() == tabItems[j].getAlign()) {
                            if (tabItems[j].getAlign() == 1) {
                                leftAction = tabItems[j];
                            } else if (tabItems[j].getAlign() == 2) {
                                rightAction = tabItems[j];
                            } else {
                                centerAction = tabItems[j];
                            }
                            added = true;
                            itemAdded[j] = true;
                            break;
                        }
                    }
                    if (!added) {
                        if (items[i].getAlign() == 1) {
                            leftAction = items[i];
                        } else if (items[i].getAlign() == 2) {
                            rightAction = items[i];
                        } else {
                            centerAction = items[i];
                        }
                    }
                }
                // Field actions whose alignment matched no form action are assigned last, so they
                // replace any action of that alignment found above.
                for (int i = 0; i < tabItems.length; i++) {
                    if (!itemAdded[i]) {
                        if (tabItems[i].getAlign() == 1) {
                            leftAction = tabItems[i];
                        } else if (tabItems[i].getAlign() == 2) {
                            rightAction = tabItems[i];
                        } else {
                            centerAction = tabItems[i];
                        }
                    }
                }
                // FIRE returns even when there is no center action, so it is never matched against
                // leftKeys or rightKeys.
                if (gameAction == Canvas.FIRE) {
                    if (centerAction != null) {
                        if ((centerAction instanceof BackItem)) {
                            // A BackItem can run the selected plain widget's action and also
                            // toggle full screen on one press, just as FIRE does.
                            if ((selectedWidget != null) && (content != null) && (content.hasSelection()) && (!(selectedWidget instanceof ItemListField))) {
                                selectedWidget.action.perform();
                            }
                            if ((playerView != null) && (playerView.player.isLegacyMode())) {
                                playerView.toggleFullScreen();
                            }
                        } else {
                            centerAction.perform();
                        }
                    }
                    return;
                }
                if (leftAction != null) {
                    for (int i = 0; i < leftKeys.length; i++) {
                        if (keyCode == leftKeys[i]) {
                            if ((leftAction instanceof BackItem)) {
                                if ((selectedWidget != null) && (content != null) && (content.hasSelection()) && (!(selectedWidget instanceof ItemListField))) {
                                    selectedWidget.action.perform();
                                }
                                if ((playerView != null) && (playerView.player.isLegacyMode())) {
                                    playerView.toggleFullScreen();
                                }
                            } else {
                                leftAction.perform();
                            }
                            return;
                        }
                    }
                }
                if (rightAction != null) {
                    for (int i = 0; i < rightKeys.length; i++) {
                        if (keyCode == rightKeys[i]) {
                            if ((rightAction instanceof BackItem)) {
                                if ((selectedWidget != null) && (content != null) && (content.hasSelection()) && (!(selectedWidget instanceof ItemListField))) {
                                    selectedWidget.action.perform();
                                }
                                if ((playerView != null) && (playerView.player.isLegacyMode())) {
                                    playerView.toggleFullScreen();
                                }
                            } else {
                                rightAction.perform();
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same as a key press with activate false.
     */
    public void dispatchKey(int keyCode, int[] leftKeys, int[] rightKeys) {
        handleKeyPress(keyCode, leftKeys, rightKeys, false);
    }

    /**
     * Drag scrolling applies only to ScrollList content outside tab mode, and a drag begins only
     * inside the scrollbar strip at the right edge.
     */
    public void handleDrag(int pointerX, int pointerY) {
        if ((content == null) || ((content instanceof GridMenu))) {
            return;
        }
        if (tabMode) {
            return;
        }
        // A point left of the strip ends any drag in progress: it scrolls once if it moved at
        // least 7 pixels from the last anchor, then clears lastDragY.
        if (pointerX < width - ScrollList.scrollBarWidth - 13) {
            if (lastDragY == -1) {
                return;
            }
            if (Math.abs(pointerY - lastDragY) >= 7) {
                if (pointerY - lastDragY > 0) {
                    if (!((ScrollList) content).isAtBottom()) {
                        handleAutoScroll(Canvas.DOWN, true);
                    }
                } else {
                    if (!((ScrollList) content).isAtTop()) {
                        handleAutoScroll(Canvas.UP, true);
                    }
                }
            }
            lastDragY = -1;
            return;
        }
        // The first point in the strip only records the anchor.
        if (lastDragY == -1) {
            lastDragY = pointerY;
            return;
        }
        // The anchor moves only when a step fires, so small moves add up: from 100, a point at 104
        // does nothing and one at 108 scrolls DOWN once and becomes the anchor. Each step is one
        // scroll, whatever the distance.
        if (Math.abs(pointerY - lastDragY) >= 7) {
            if (pointerY - lastDragY > 0) {
                if (!((ScrollList) content).isAtBottom()) {
                    handleAutoScroll(Canvas.DOWN, true);
                }
            } else {
                if (!((ScrollList) content).isAtTop()) {
                    handleAutoScroll(Canvas.UP, true);
                }
            }
            lastDragY = pointerY;
        }
    }

    /**
     * Tab mode hit-tests the tab's soft keys. The left zone runs from x 0 to the action width plus
     * paddingX, the right zone mirrors it, and the center zone is centered, so width 240 and a
     * center action 60 wide cover x 90 to 150. All three zones need y within the action height
     * plus paddingY of the bottom edge.
     */
    public void handlePointerPressed(int x, int y) {
        if (tabMode) {
            MenuItem leftAction = null;
            MenuItem rightAction = null;
            MenuItem centerAction = null;
            MenuItem[] tabItems = null;
            if (activeTabKey != null) {
                tabItems = ((TextPairPanel) tabMap.get(activeTabKey)).items;
            } else {
                tabItems = ((TextPairPanel) tabs.elementAt(activeTabIndex)).items;
            }
            for (int i = 0; i < tabItems.length; i++) {
                if (tabItems[i].getAlign() == 1) {
                    leftAction = tabItems[i];
                } else if (tabItems[i].getAlign() == 2) {
                    rightAction = tabItems[i];
                } else {
                    centerAction = tabItems[i];
                }
            }
            // Zones are tested left, right, then center, and the first hit wins.
            if (leftAction != null) {
                if ((x <= leftAction.getWidth() + MainCanvas.paddingX) && (y >= height - leftAction.getHeight() - MainCanvas.paddingY)) {
                    if ((leftAction instanceof BackItem)) {
                        if (activeTabKey != null) {
                            activeTabKey = null;
                            tabMode = false;
                        } else {
                            activeTabIndex += 1;
                            tabMode = false;
                        }
                        if (activeTabIndex < tabs.size()) {
                            tabMode = true;
                        }
                        startPlayer();
                    } else {
                        leftAction.perform();
                    }
                    return;
                }
            }
            if (rightAction != null) {
                if ((x >= width - rightAction.getWidth() - MainCanvas.paddingX) && (y >= height - rightAction.getHeight() - MainCanvas.paddingY)) {
                    if ((rightAction instanceof BackItem)) {
                        if (activeTabKey != null) {
                            activeTabKey = null;
                            tabMode = false;
                        } else {
                            activeTabIndex += 1;
                            tabMode = false;
                        }
                        if (activeTabIndex < tabs.size()) {
                            tabMode = true;
                        }
                        startPlayer();
                    } else {
                        rightAction.perform();
                    }
                    return;
                }
            }
            if (centerAction != null) {
                if ((x >= (width - centerAction.getWidth()) / 2) && (x <= (width + centerAction.getWidth()) / 2) && (y >= height - centerAction.getHeight() - MainCanvas.paddingY)) {
                    if ((centerAction instanceof BackItem)) {
                        if (activeTabKey != null) {
                            activeTabKey = null;
                            tabMode = false;
                        } else {
                            activeTabIndex += 1;
                            tabMode = false;
                        }
                        if (activeTabIndex < tabs.size()) {
                            tabMode = true;
                        }
                        startPlayer();
                    } else {
                        centerAction.perform();
                    }
                    return;
                }
            }
            // A tap above the center action's row acts as FIRE, which in tab mode runs the tab's
            // alignment-3 action.
            if (y < height - centerAction.getHeight() - MainCanvas.paddingY) {
                handleAutoScroll(Canvas.FIRE, false);
            }
            return;
        }
        // Outside tab mode the soft keys come from the same merge as paint, so each tap zone
        // matches the drawn action.
        Widget selectedElement = null;
        if (content != null) {
            selectedElement = content.getSelectedItem();
        }
        MenuItem leftAction = null;
        MenuItem rightAction = null;
        MenuItem centerAction = null;
        MenuItem[] additionalItems = new MenuItem[0];
        if (selectedElement != null && (selectedElement instanceof ItemListField)) {
            additionalItems = ((ItemListField) selectedElement).items;
        }
        boolean[] itemAdded = new boolean[additionalItems.length];
        for (int i = 0; i < items.length; i++) {
            boolean added = false;
            for (int j = 0; j < additionalItems.length; j++) {
                if (items[i].getAlign() == additionalItems[j].getAlign()) {
                    if (additionalItems[j].getAlign() == 1) {
                        leftAction = additionalItems[j];
                    } else if (additionalItems[j].getAlign() == 2) {
                        rightAction = additionalItems[j];
                    } else {
                        centerAction = additionalItems[j];
                    }
                    added = true;
                    itemAdded[j] = true;
                    break;
                }
            }
            if (!added) {
                if (items[i].getAlign() == 1) {
                    leftAction = items[i];
                } else if (items[i].getAlign() == 2) {
                    rightAction = items[i];
                } else {
                    centerAction = items[i];
                }
            }
        }
        for (int i = 0; i < additionalItems.length; i++) {
            if (!itemAdded[i]) {
                if (additionalItems[i].getAlign() == 1) {
                    leftAction = additionalItems[i];
                } else if (additionalItems[i].getAlign() == 2) {
                    rightAction = additionalItems[i];
                } else {
                    centerAction = additionalItems[i];
                }
            }
        }
        // Same hit zones as in tab mode; a BackItem here runs the selected plain widget's action
        // and may toggle full screen rather than changing tabs.
        if (leftAction != null) {
            if ((x <= leftAction.getWidth() + MainCanvas.paddingX) && (y >= height - leftAction.getHeight() - MainCanvas.paddingY)) {
                if ((leftAction instanceof BackItem)) {
                    if ((selectedElement != null) && (content != null) && (content.hasSelection()) && (!(selectedElement instanceof ItemListField))) {
                        selectedElement.action.perform();
                    }
                    if ((playerView != null) && (playerView.player.isLegacyMode())) {
                        playerView.toggleFullScreen();
                    }
                } else {
                    leftAction.perform();
                }
                return;
            }
        }
        if (rightAction != null) {
            if ((x >= width - rightAction.getWidth() - MainCanvas.paddingX) && (y >= height - rightAction.getHeight() - MainCanvas.paddingY)) {
                if ((rightAction instanceof BackItem)) {
                    if ((selectedElement != null) && (content != null) && (content.hasSelection()) && (!(selectedElement instanceof ItemListField))) {
                        selectedElement.action.perform();
                    }
                    if ((playerView != null) && (playerView.player.isLegacyMode())) {
                        playerView.toggleFullScreen();
                    }
                } else {
                    rightAction.perform();
                }
                return;
            }
        }
        if (centerAction != null) {
            if ((x >= (width - centerAction.getWidth()) / 2) && (x <= (width + centerAction.getWidth()) / 2) && (y >= height - centerAction.getHeight() - MainCanvas.paddingY)) {
                if ((centerAction instanceof BackItem)) {
                    if ((selectedElement != null) && (content != null) && (content.hasSelection()) && (!(selectedElement instanceof ItemListField))) {
                        selectedElement.action.perform();
                    }
                    if ((playerView != null) && (playerView.player.isLegacyMode())) {
                        playerView.toggleFullScreen();
                    }
                } else {
                    centerAction.perform();
                }
                return;
            }
        }
        // A tap not on a soft key is routed by area: bottom bar, top bar, then body.
        int topOffset = topBar.getHeight2();
        int statusOffset = bottomBar.getHeight2();
        // Taps on the bottom bar outside the soft-key zones are ignored.
        if (y >= height - statusOffset) {
            return;
        }
        // An EmptyPanel in the top bar scrolls its children, LEFT when the panel is active and
        // RIGHT otherwise, with focus false; any other child runs its own action.
        if (y <= topOffset) {
            Widget pressedComponent = topBar.findItemAt(x, y);
            if (pressedComponent == null) {
                return;
            }
            if ((pressedComponent instanceof EmptyPanel)) {
                if (((EmptyPanel) pressedComponent).active) {
                    handleAutoScroll(Canvas.LEFT, false);
                } else {
                    handleAutoScroll(Canvas.RIGHT, false);
                }
            } else {
                pressedComponent.action.perform();
            }
            return;
        }
        // With a page view, any tap in the body only toggles full screen, and only if the player
        // can switch to it.
        if (playerView != null) {
            if (playerView.player.isLegacyMode()) {
                playerView.toggleFullScreen();
            }
            return;
        } else if ((content instanceof ScrollList)) {
            if (x > width - ScrollList.scrollBarWidth - 13) {
                return;
            }
        }
        // y is shifted by the top bar height into container coordinates. A hit does not act on the
        // tapped item directly; FIRE goes through handleAutoScroll, which uses the container's
        // current selection and the merged center action.
        Widget pressedComponent = content.findItemAt(x, y - topOffset);
        if (pressedComponent != null) {
            handleAutoScroll(Canvas.FIRE, false);
        }
    }

    /**
     * Returns the container's summary, or an empty string for a page-view form.
     */
    public String getStatusText() {
        if (content != null) {
            return content.getSummary();
        } else {
            return "";
        }
    }

    /**
     * Stops the workers of both bars and of ScrollList content; GridMenu content is not touched,
     * and clearFrames is passed through unchanged.
     */
    public void stopSlideshows(boolean clearFrames) {
        topBar.stopWorkers(clearFrames);
        bottomBar.stopWorkers(clearFrames);
        if (content != null) {
            if ((content instanceof ScrollList)) {
                ((ScrollList) content).stopWorkers(clearFrames);
            }
        }
    }

    /**
     * Counterpart of stopSlideshows: restarts the workers of the same parts.
     */
    public void reset() {
        topBar.startWorkers();
        bottomBar.startWorkers();
        if (content != null) {
            if ((content instanceof ScrollList)) {
                ((ScrollList) content).startWorkers();
            }
        }
    }

    /**
     * The player is started only outside tab mode, when the form is visible again.
     */
    public void startPlayer() {
        if ((playerView != null) && (tabMode == false)) {
            playerView.player.startPlayback();
        }
    }

    /**
     * Stops the player, then clears runFlag while holding its monitor, so other code that
     * synchronizes on the same flag sees the change.
     */
    public void stopPlayer() {
        if (playerView != null) {
            playerView.player.stop();
            synchronized (playerView.runFlag) {
                playerView.runFlag.set(false);
            }
        }
    }

    /**
     * True exactly when the constructor received a PageScreen.
     */
    public boolean hasPlayer() {
        if (playerView != null) {
            return true;
        } else {
            return false;
        }
    }
}
