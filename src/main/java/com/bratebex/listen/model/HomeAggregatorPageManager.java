/*
 * Builds the rows for an aggregator home page by overriding the three-argument updateItems. The
 * inherited four-argument form delegates to it, so that entry point also lands here. Compared with
 * the base layout, it uses featured-station header strings, drops the message and playlist rows,
 * and adds a highlighted-podcast carousel after continue listening. It places the no-blocks advert
 * after that carousel and ends with a large divider. Advert placement among recommended blocks
 * uses the same inherited thresholds.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;

import java.util.ArrayList;

public class HomeAggregatorPageManager extends HomePageManager {

    public HomeAggregatorPageManager(){
        super();

        // Reads the application instance again, after the inherited field initializer has already
        // set it.
        app = ListenMainApplication.getInstance();
    }

    @Override
    public ArrayList<PageItem> getItems(){
        return items;
    }

    @Override
    public void updateItems(ArrayList<StationListItem> allStations, ArrayList<BlockItem> promotedBlocks, ArrayList<BlockItem> recommendedBlocks)
    {
        items.clear();

        // One promoted block becomes a single PROMO_TOP row. Two or more are wrapped in one
        // PROMO_TOP_LIST row holding a PROMO_TOP item for each block.
        if(promotedBlocks != null && promotedBlocks.size() > 0)
        {
            if(promotedBlocks.size() == 1){
                items.add(new PageItem(PageItemType.PROMO_TOP,promotedBlocks.get(0)));
            }else{
                // Add as list of promoted blocks

                ArrayList<PageItem> promoList = new ArrayList<PageItem>();

                for(BlockItem promoBlockItem :promotedBlocks){
                    PageItem pageItem = new PageItem(PageItemType.PROMO_TOP,promoBlockItem);

                    promoList.add(pageItem);
                }

                items.add(new PageItem(PageItemType.PROMO_TOP_LIST, promoList, false));
            }
        }

        // This header uses the featured-stations strings rather than the home_header strings the
        // base builder uses.
        items.add(new PageItem(PageItemType.LISTEN_LIVE, app.getLanguageString("home_featured_stations_header"), app.getLanguageString("home_all_stations_button")));

        // allStations must be non-null, because the for-each loop throws on null.
        for(StationListItem station : allStations)
        {
            items.add(new PageItem(PageItemType.STATION, station));
        }

        // Check for 'continue listening' items
        if (ListeningManager.getInstance().containsAudibles()) {
            items.add(new PageItem(PageItemType.CONTINUE_LISTENING));
        }

        // Add highlighted podcasts, if present
        ArrayList<ShowItem> highlightedShows = app.showsFeed.getHighlightedPodcasts();
        // The title and carousel appear only when the shows feed returns a non-empty list, and a
        // null list is treated the same as an empty one.
        if(highlightedShows != null && highlightedShows.size() > 0){
            items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("home_featured_aod_header")));
            ArrayList<PageItem> podcastList = new ArrayList<PageItem>();
            for(ShowItem highlightedShow: highlightedShows){
                podcastList.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED,highlightedShow, 2));   // Use 'small' card
            }

            // Add a divider to list to denote separation from 'recommended' items
            podcastList.add(new PageItem(PageItemType.SHOW_HIGHLIGHTED_DIVIDER));

            // Add as 'horizontal scroll' list
            items.add(new PageItem(PageItemType.PODCAST_HIGHLIGHTED_LIST, podcastList, false));
        }

        // Add full-width advert
        if((recommendedBlocks == null || recommendedBlocks.size() == 0) && app.initFeed.adCallItem != null &&
                app.initFeed.adCallItem.appAndroidInterstitialAdId != null)
        {
            // This advert appears only when there are no recommended blocks and an advert id
            // exists. It never appears alongside the recommended section's own advert.
            items.add(new PageItem(PageItemType.AD_NO_BLOCKS, app.initFeed.adCallItem.appAndroidInterstitialAdId));
        }

        if(recommendedBlocks != null && recommendedBlocks.size() > 0) {
            // The recommends header's #STATION# placeholder is filled with the application's brand
            // name, not a passed-in value.
            items.add(new PageItem(PageItemType.TITLE, app.getLanguageString("home_recommends_header").replace("#STATION#", app.getBrandName())));
            for(int i = 0; i < recommendedBlocks.size(); i++){

                if(app.initFeed.adCallItem != null && app.initFeed.adCallItem.appAndroidInterstitialAdId != null){


                    // First advert only
                    if(recommendedBlocks.size() >= AD_LONG_LIST_MIN && i == AD_LONG_LIST_IDX){

                        // If long list - include advert before 4th recommended block
                        items.add(new PageItem(PageItemType.AD, app.initFeed.adCallItem.appAndroidInterstitialAdId));

                    }else if(recommendedBlocks.size() >= AD_SHORT_LIST_MIN && recommendedBlocks.size() < AD_LONG_LIST_MIN && i == AD_SHORT_LIST_IDX){

                        // If short list - include advert before 2nd recommended block
                        items.add(new PageItem(PageItemType.AD,app.initFeed.adCallItem.appAndroidInterstitialAdId));
                    }
                }

                // Because the advert row is added before block i, seven blocks produce blocks 0 to
                // 2, the advert, then blocks 3 to 6. Each block's row type comes from its own
                // getType.
                BlockItem recommendedBlock = recommendedBlocks.get(i);
                items.add(new PageItem(recommendedBlock.getType(), recommendedBlock));
            }
        }

        // Unlike the base builder, this layout always ends with a large divider.
        items.add(new PageItem(PageItemType.LARGE_DIVIDER));
    }
}
