/*
 * Builds the row list for the podcasts page from the application's shows feed plus a
 * caller-supplied list of shows. Each call to updateItems rebuilds the items from scratch, in this
 * order: a page title, an optional featured carousel, one section per podcast category in
 * case-insensitive name order, then every show in a two-column grid. getItems returns the same
 * live list, so a caller holding it sees the contents change after the next update.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PodcastsPageManager {

    private ArrayList<PageItem> items = new ArrayList<>();
    /**
     * Looked up once at construction; the feed and the localized strings are read from it on every
     * update.
     */
    private ListenMainApplication app = ListenMainApplication.getInstance();

    public ArrayList<PageItem> getItems() {
        return items;
    }

    public void updateItems(ArrayList<ShowItem> shows) {
        Log.d("15M updateItems()");
        // Clearing first means repeated calls replace the rows rather than append to them; a
        // reader iterating during an update would see the list emptied and refilled.
        items.clear();
        items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("main_navbar_podcasts")));
        ArrayList<ShowItem> highlighted = app.showsFeed.getHighlightedPodcasts();
        if (highlighted != null && highlighted.size() > 0) {
            items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("home_featured_aod_header")));
            // Featured shows go into one nested list row, each at full width and closed by a
            // divider entry, rather than becoming top-level rows.
            ArrayList<PageItem> hList = new ArrayList<PageItem>();
            for (ShowItem aShow : highlighted)
                hList.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED, aShow, PageItem.COLUMN_FULL_WIDTH));
            hList.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED_DIVIDER));
            items.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED_LIST, hList, false));
        }

        // load categories and build up the rest of the list
        HashMap<String, ArrayList<ShowItem>> categories = app.showsFeed.getPodcastCategories();
        if (categories != null && !categories.isEmpty()) {
            List<String> keys = new ArrayList<String>(categories.keySet());
            // Sorting ignores case, so keys such as "drama" and "Comedy" come out as Comedy,
            // drama; HashMap order alone could vary between runs.
            Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
            for (String key : keys) {
                items.add(new PageItem(items.size() == 0 ? PageItemType.TITLE : PageItemType.TITLE_NO_PADDING, key));
                ArrayList<ShowItem> list = categories.get(key);
                // Category size picks the layout: one show takes the left cell, two fill left and
                // right, and three or more become a nested full-width list with a trailing
                // divider. An empty category also reaches the default branch and yields a list
                // holding only the divider.
                switch (list.size()) {
                    case 1:
                        items.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED, list.get(0), PageItem.COLUMN_LEFT));
                        break;
                    case 2:
                        items.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED, list.get(0), PageItem.COLUMN_LEFT));
                        items.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED, list.get(1), PageItem.COLUMN_RIGHT));
                        break;
                    default:
                        ArrayList<PageItem> hList = new ArrayList<PageItem>();
                        for (ShowItem aShow : list)
                            hList.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED, aShow, PageItem.COLUMN_FULL_WIDTH));
                        hList.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED_DIVIDER));
                        items.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED_LIST, hList, true));
                        break;
                }
            }
        }

        // all the other shows
        items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("podcasts_all_podcasts_header")));
        // Even indexes go left and odd indexes go right, so shows 0, 1 and 2 land left, right,
        // left, and an odd count leaves the last row half filled; shows must not be null.
        for (int i = 0; i < shows.size(); i++) {
            items.add(new PageItem(PageItemType.PODCAST, shows.get(i), (i % 2 == 0 ? PageItem.COLUMN_LEFT : PageItem.COLUMN_RIGHT)));
        }
    }
}
