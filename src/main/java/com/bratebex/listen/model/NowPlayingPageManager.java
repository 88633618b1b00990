package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;

/**
 * Builds the related-audibles row of the now playing screen.
 */
public class NowPlayingPageManager {

    public static final int MAX_AUDIBLES = 10;

    private ArrayList<PageItem> items = new ArrayList<>();
    private ListenMainApplication app = ListenMainApplication.getInstance();

    public ArrayList<PageItem> getItems() {
        return items;
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Nothing for a live station that isn't the app's own. Row order: a loading row while the feed has not loaded; otherwise, when there are audibles to show,
     * the optional sign-in button, up to MAX_AUDIBLES audibles and the view-all button, with
     * dividers between them. For live radio selectedStationId names the station, whose audibles
     * alone are shown; for on-demand it is null and the audible being played is left out. The same
     * list instance is cleared and refilled.
     */
    public void updateItems(AudiblesFeed audiblesFeed, String selectedStationId) {
        Log.d("AUD updateItems()");

        items.clear();

        // Related audibles are only loaded for the app's own stations (startRelatedAudiblesFeed).
        if (selectedStationId != null && !app.isCurrentStationAppStation())
            return;

        if (!audiblesFeed.isLoaded()) {
            items.add(new PageItem(PageItemType.LOADING_RELATED, app.getLanguageString("now_playing_loading_related")));
            return;
        }

        String stationCode = null;
        AudibleOnDemandItem excludedAudible = null;
        if (selectedStationId != null) {
            // Audibles carry the code of the root station, also when a location of it is chosen.
            StationItem station = app.initFeed.getStation(selectedStationId);
            stationCode = station != null ? station.getRootAttribute("id") : selectedStationId;
        } else if (app.playlistIdx < app.playlist.size()) {
            excludedAudible = (AudibleOnDemandItem) app.playlist.get(app.playlistIdx);
        }

        // The feed's shared display list is read straight away, before another getter refills it.
        ArrayList<AudibleItem> audibles = audiblesFeed.getAudibles(excludedAudible, MAX_AUDIBLES, stationCode);
        if (audibles.isEmpty())
            return;

        items.add(new PageItem(PageItemType.VERY_LARGE_DIVIDER));

        if (app.isAudioPreviewEnabled() && app.isUserLogInEnabled()) {
            items.add(new PageItem(PageItemType.SIGN_IN_BUTTON, app.getLanguageString("audibles_sign_in_button")));
            items.add(new PageItem(PageItemType.LARGE_DIVIDER));
        }

        for (AudibleItem a : audibles) {
            items.add(new PageItem(PageItemType.AUDIBLE, a));
            items.add(new PageItem(PageItemType.LARGE_DIVIDER));
        }

        items.add(new PageItem(PageItemType.VIEW_ALL_BUTTON, app.getLanguageString("now_playing_view_all")));
        items.add(new PageItem(PageItemType.VERY_LARGE_DIVIDER));
    }

}
