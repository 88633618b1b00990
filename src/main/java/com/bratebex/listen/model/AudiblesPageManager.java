/*
 * Builds the ordered list of rows for a show's page, for the chosen season, from the show and its
 * audio feed. updateItems clears the list and refills it in a fixed order: image, description,
 * sign-in button, season tabs with a divider, one audio row plus divider per item, and a load-more
 * button. Each row after the image is added only when its condition holds. getItems returns the
 * same list instance that updateItems refills.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

public class AudiblesPageManager {

    private ArrayList<PageItem> items = new ArrayList<>();
    private ListenMainApplication app = ListenMainApplication.getInstance();

    public ArrayList<PageItem> getItems() {
        return items;
    }

    /**
     * show must be non-null. The audio rows come from getAudiblesBySeason, which fills the feed's
     * shared display list.
     */
    public void updateItems(ShowItem show, AudiblesFeed audiblesFeed, int currentSeason) {
        Log.d("AUD updateItems()");

        items.clear();

        Log.d("AUD PageItemType.IMAGE");
        items.add(new PageItem(PageItemType.IMAGE, show));

        if (show.getDescription() != null) {
            Log.d("AUD PageItemType.DESCRIPTION");
            items.add(new PageItem(PageItemType.DESCRIPTION, show));
        }

        // The sign-in row appears only when audio preview and user log-in are both enabled.
        if (app.isAudioPreviewEnabled() && app.isUserLogInEnabled())
            items.add(new PageItem(PageItemType.SIGN_IN_BUTTON, app.getLanguageString("audibles_sign_in_button")));

        if (audiblesFeed.hasMultipleSeasons()) {
            Log.d("AUD PageItemType.SEASONS_TAB");
            Log.d("AUD seasons: " + audiblesFeed.getSeasonNumbers().toString());
            items.add(new PageItem(PageItemType.SEASONS_TAB, audiblesFeed.getSeasonNumbers()));
            items.add(new PageItem(PageItemType.DIVIDER));
        }

        Log.d("AUD currentSeason: " + currentSeason);
        for (AudibleItem a : audiblesFeed.getAudiblesBySeason(currentSeason)) {
            Log.d("AUD PageItemType.AUDIBLE");
            items.add(new PageItem(PageItemType.AUDIBLE, a));
            items.add(new PageItem(PageItemType.DIVIDER));
        }

        if (audiblesFeed.hasNextPage())
            items.add(new PageItem(PageItemType.LOAD_MORE_BUTTON, app.getLanguageString("audibles_load_more_button")));
    }

}
