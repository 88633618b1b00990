/*
 * Builds the row list for the shows page: an optional highlighted section, an optional sign-in
 * button, then the latest shows in a two-column grid. updateItems clears and refills the one list
 * that getItems returns. The fields are protected, so subclasses and the package can reach them
 * directly.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

public class ShowPageManager {

    protected ArrayList<PageItem> items = new ArrayList<>();
    protected ListenMainApplication app = ListenMainApplication.getInstance();

    public ArrayList<PageItem> getItems() {
        return items;
    }

    public void updateItems(ArrayList<ShowItem> latestAudible, ArrayList<ShowItem> highlighted) {
        Log.d("15M updateItems()");
        items.clear();
        if (highlighted != null && highlighted.size() > 0) {
            items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("shows_highlighted_header")));
            // The highlighted count chooses the layout: one show sits in the left cell, two share
            // a row, and three or more become a nested full-width list ending in a divider.
            switch (highlighted.size()) {
                case 1:
                    items.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED, highlighted.get(0), PageItem.COLUMN_LEFT));
                    break;
                case 2:
                    items.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED, highlighted.get(0), PageItem.COLUMN_LEFT));
                    items.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED, highlighted.get(1), PageItem.COLUMN_RIGHT));
                    break;
                default:
                    ArrayList<PageItem> widepics = new ArrayList<PageItem>();
                    for (ShowItem obj : highlighted)
                        widepics.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED, obj, PageItem.COLUMN_FULL_WIDTH));
                    widepics.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED_DIVIDER));
                    items.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED_LIST, widepics, true));
                    break;
            }
        }
        Log.d("15M app.isAudioPreviewEnabled(): " + app.isAudioPreviewEnabled());
        // The sign-in row appears only when audio previews and user login are both enabled, and it
        // sits between the highlighted section and the shows header.
        if (app.isAudioPreviewEnabled() && app.isUserLogInEnabled())
            items.add(new PageItem(PageItemType.SIGN_IN_BUTTON, app.getLanguageString("audibles_sign_in_button")));
        items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("shows_header")));
        // Columns alternate by index parity, so five shows fill rows left-right, left-right, left;
        // latestAudible must not be null.
        for (int i = 0; i < latestAudible.size(); i++) {
            items.add(new PageItem(PageItemType.SHOW, latestAudible.get(i), (i % 2 == 0 ? PageItem.COLUMN_LEFT : PageItem.COLUMN_RIGHT)));
        }
    }
}
