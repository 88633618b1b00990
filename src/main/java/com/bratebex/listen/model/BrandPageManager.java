/*
 * Builds the ordered list of rows for a brand page and rebuilds the inherited items list from
 * scratch on each update. Rows follow a fixed order: promoted blocks, then a live header and one
 * row per station. Optional message, playlist and shows rows come next. After them comes either a
 * no-blocks advert or a titled run of recommended blocks with one advert inserted, and a closing
 * divider. Flags, feeds and language strings all come from the application object.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;

import java.util.ArrayList;
import java.util.Iterator;

public class BrandPageManager extends HomePageManager {


    public BrandPageManager() {
        // Reads the application instance again, after the inherited field initializer has already
        // set it.
        app = ListenMainApplication.getInstance();
    }

    @Override
    public ArrayList<PageItem> getItems() {
        return this.items;
    }

    /**
     * Overrides the four-argument form, so the base class's delegation to its three-argument
     * builder is bypassed here. brandName fills the #STATION# placeholder and the shows row.
     */
    @Override
    public void updateItems(ArrayList<StationListItem> stations, ArrayList<BlockItem> promotedBlocks, ArrayList<BlockItem> recommendedBlocks, String brandName) {
        this.items.clear();
        if (promotedBlocks != null && promotedBlocks.size() > 0) {
            if (promotedBlocks.size() == 1) {
                this.items.add(new PageItem(PageItemType.PROMO_TOP, promotedBlocks.get(0)));
            } else {
                ArrayList<PageItem> topListItems = new ArrayList<>();
                Iterator<BlockItem> it = promotedBlocks.iterator();
                while (it.hasNext()) {
                    topListItems.add(new PageItem(PageItemType.PROMO_TOP, it.next()));
                }
                this.items.add(new PageItem(PageItemType.PROMO_TOP_LIST, topListItems, false));
            }
        }
        this.items.add(new PageItem(PageItemType.LISTEN_LIVE, this.app.getLanguageString("home_header"), this.app.getLanguageString("home_more_stations_button")));
        // stations is iterated without a null check, so a null list throws NullPointerException
        // after the promo and header rows are already added.
        Iterator<StationListItem> it2 = stations.iterator();
        while (it2.hasNext()) {
            this.items.add(new PageItem(PageItemType.STATION, it2.next()));
        }
        if (this.app.hasCurrentStationStudioEmail()) {
            this.items.add(new PageItem(PageItemType.MESSAGE_STATION));
        }
        if (this.app.hasCurrentStationPlaylistUrl()) {
            this.items.add(new PageItem(PageItemType.PLAYLIST));
        }
        ArrayList<Integer> activeStations = new ArrayList<>();
        it2 = stations.iterator();
        while (it2.hasNext()) {
            activeStations.add(it2.next().stationId);
        }
        if (this.app.brandShowsFeed.hasShows()) {
            this.items.add(new PageItem(PageItemType.SHOWS, brandName));
        }
        // This advert row and the recommended section exclude each other, because one needs an
        // empty or null block list and the other a non-empty one.
        if ((recommendedBlocks == null || recommendedBlocks.size() == 0) && this.app.initFeed.adCallItem != null && this.app.initFeed.adCallItem.appAndroidInterstitialAdId != null) {
            this.items.add(new PageItem(PageItemType.AD_NO_BLOCKS, this.app.initFeed.adCallItem.appAndroidInterstitialAdId));
        }
        if (recommendedBlocks != null && recommendedBlocks.size() > 0) {
            this.items.add(new PageItem(PageItemType.TITLE, this.app.getLanguageString("home_recommends_header").replace("#STATION#", brandName)));
            for (int i = 0; i < recommendedBlocks.size(); i++) {
                if (!(this.app.initFeed.adCallItem == null || this.app.initFeed.adCallItem.appAndroidInterstitialAdId == null)) {
                    // The advert is added before block i, so it precedes that block. Five blocks
                    // put it before index 3, the fourth block. Two or three blocks put it before
                    // index 1. A single block gets none, because i never reaches 1.
                    if (recommendedBlocks.size() >= AD_LONG_LIST_MIN && i == AD_LONG_LIST_IDX) {
                        this.items.add(new PageItem(PageItemType.AD, this.app.initFeed.adCallItem.appAndroidInterstitialAdId));
                    } else if (recommendedBlocks.size() >= AD_SHORT_LIST_MIN && recommendedBlocks.size() < AD_LONG_LIST_MIN && i == AD_SHORT_LIST_IDX) {
                        this.items.add(new PageItem(PageItemType.AD, this.app.initFeed.adCallItem.appAndroidInterstitialAdId));
                    }
                }
                BlockItem block = recommendedBlocks.get(i);
                this.items.add(new PageItem(block.getType(), block));
            }
        }
        // The closing divider is always the last row, even when no stations or blocks were added.
        this.items.add(new PageItem(PageItemType.LARGE_DIVIDER));
    }
}
