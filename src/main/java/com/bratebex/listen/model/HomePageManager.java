/*
 * Base builder for home-page rows. It owns the list that subclasses fill and views read through
 * getItems, plus the advert-placement thresholds the shown subclasses share. The four-argument
 * updateItems drops the brand name and calls the three-argument one, so a subclass that overrides
 * only the latter serves both entry points. Each update clears and rebuilds the list: promoted
 * blocks, a live header and stations, and optional message and playlist rows. Then come a
 * no-blocks advert, continue listening, and titled recommended blocks with one advert.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;

import java.util.ArrayList;

public class HomePageManager {

    /**
     * getItems returns this list itself rather than a copy, so a caller holding it sees each later
     * rebuild.
     */
    protected ArrayList<PageItem> items = new ArrayList<>();
    protected ListenMainApplication app = ListenMainApplication.getInstance();

    /**
     * A recommended list of four or more blocks gets its advert before index 3. A list of one to
     * three gets it before index 1, so one block alone gets none.
     */
    protected static final int AD_LONG_LIST_MIN = 4;
    protected static final int AD_SHORT_LIST_MIN = 1;
    protected static final int AD_LONG_LIST_IDX = 3;
    protected static final int AD_SHORT_LIST_IDX = 1;

    public HomePageManager(){}

    public ArrayList<PageItem> getItems(){
        return items;
    }


    /**
     * brandName is ignored here. The recommends header takes the brand from the application
     * instead.
     */
    public void updateItems(ArrayList<StationListItem> allStations, ArrayList<BlockItem> promotedBlocks, ArrayList<BlockItem> recommendedBlocks, String brandName)
    {
        updateItems(allStations, promotedBlocks, recommendedBlocks);
    }

    public void updateItems(ArrayList<StationListItem> allStations, ArrayList<BlockItem> featuredBlocks,
                            ArrayList<BlockItem> recommendedBlocks)
    {
        // Clearing first means each call fully replaces the previous rows rather than appending to
        // them.
        items.clear();

        if(featuredBlocks != null && featuredBlocks.size() > 0)
        {
            if(featuredBlocks.size() == 1){
                items.add(new PageItem(PageItemType.PROMO_TOP,featuredBlocks.get(0)));
            }else{
                // Add as list of promoted blocks

                ArrayList<PageItem> promoList = new ArrayList<PageItem>();

                for(BlockItem promoBlockItem :featuredBlocks){
                    PageItem pageItem = new PageItem(PageItemType.PROMO_TOP,promoBlockItem);

                    promoList.add(pageItem);
                }

                items.add(new PageItem(PageItemType.PROMO_TOP_LIST, promoList, false));
            }
        }

        items.add(new PageItem(PageItemType.LISTEN_LIVE, app.getLanguageString("home_header"), app.getLanguageString("home_more_stations_button")));

        // allStations must be non-null, because the for-each loop throws on null.
        for(StationListItem station : allStations)
        {
            items.add(new PageItem(PageItemType.STATION, station));
        }

        if(app.hasCurrentStationStudioEmail()) {

            items.add(new PageItem(PageItemType.MESSAGE_STATION));

        }


        if(app.hasCurrentStationPlaylistUrl()){
            items.add(new PageItem(PageItemType.PLAYLIST));
        }

        // Add full-width advert
        if((recommendedBlocks == null || recommendedBlocks.size() == 0) && app.initFeed.adCallItem != null &&
                app.initFeed.adCallItem.appAndroidInterstitialAdId != null)
        {
            // Here the no-blocks advert comes before the continue-listening row, whereas the
            // aggregator layout adds it after.
            items.add(new PageItem(PageItemType.AD_NO_BLOCKS, app.initFeed.adCallItem.appAndroidInterstitialAdId));
        }

        // Check for 'continue listening' items
        if (ListeningManager.getInstance().containsAudibles()) {
            items.add(new PageItem(PageItemType.CONTINUE_LISTENING));
        }

        // No closing divider follows this section in the base layout, unlike both subclasses.
        if(recommendedBlocks != null && recommendedBlocks.size() > 0) {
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

                BlockItem recommendedBlock = (BlockItem)recommendedBlocks.get(i);
                // Each block becomes a row whose type is taken from the block itself, so the page
                // can mix block kinds within this section.
                items.add(new PageItem(recommendedBlock.getType(), recommendedBlock));
            }
        }
    }
}
