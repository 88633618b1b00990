/*
 * Feed that parses the response JSON into a NowPlayingItem and passes the result to its observers.
 * Observers receive either the item, null when the item has no song title, or the
 * JsonSyntaxException itself, so they must check the argument's type.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NowPlayingFeed extends Feed {

    private Gson gson = new Gson();

    private NowPlayingItem nowPlayingItem;

    @Override
    public void startFeed() {
        // Clearing before the fetch keeps getItem from returning the previous track while a new
        // one loads.
        nowPlayingItem = null;
        super.startFeed();
    }

    @Override
    public void parseData(InputStream is) {

        Log.d("parseData()");

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            nowPlayingItem = gson.fromJson(reader, NowPlayingItem.class);
            // An item with a missing or empty title is treated as no track, so observers receive
            // null.
            if (nowPlayingItem == null || nowPlayingItem.eventSongTitle == null || nowPlayingItem.eventSongTitle.isEmpty()) {
                Log.e("NOW nowPlayingItem: Invalid");
                nowPlayingItem = null;
            } else {
                Log.d("NOW nowPlayingItem: " + nowPlayingItem.toString());
            }
        } catch (JsonSyntaxException e) {
            setChanged();
            notifyObservers(e);
            return;
        }

        Log.d("nowPlayingItem: " + nowPlayingItem);

        setChanged();
        notifyObservers(nowPlayingItem);
    }

    public NowPlayingItem getItem() {
        return nowPlayingItem;
    }

    public void clearItem() {
        nowPlayingItem = null;
    }
}
