/*
 * Parses a JSON feed of content blocks and exposes them filtered by status. parseData replaces the
 * stored blocks on each response and notifies observers with either the parsed wrapper or the
 * syntax exception. The getters build fresh lists from the stored data and return empty results
 * before any data has arrived.
 */
package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class BlocksFeed extends Feed {

    public static class BlocksItem {
        public ArrayList<BlockItem> data;
    }

    private Gson gson = new Gson();
    private BlocksItem blocks;

    @Override
    public void parseData(InputStream data) {
        Log.d("BLO parseData()");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data));
            // An empty body makes fromJson return null, so blocks becomes null and the getters
            // return nothing. Only JsonSyntaxException is caught here.
            blocks = gson.fromJson(reader, BlocksItem.class);
        } catch (JsonSyntaxException e) {
            Log.d("BLO JsonSyntaxException: " + e.getMessage());
            setChanged();
            notifyObservers(e);
            return;
        }
        Log.d("BLO Loaded [" + (blocks != null && blocks.data != null ? blocks.data.size() : 0));
        setChanged();
        notifyObservers(blocks);
    }

    /**
     * Builds a new list on every call. A block appears only if its status is exactly
     * "highlighted" and the user has not closed it.
     */
    public ArrayList<BlockItem> getHighlightedBlocks() {
        ArrayList<BlockItem> highlightedBlocks = new ArrayList<>();
        if (blocks != null && blocks.data != null) {
            for (BlockItem item : blocks.data) {
                if (item.status.equals("highlighted") && !item.closed) {
                    highlightedBlocks.add(item);
                }
            }
        }
        return highlightedBlocks;
    }

    public ArrayList<BlockItem> getBlocks() {
        ArrayList<BlockItem> activeBlocks = new ArrayList<>();
        if (blocks != null && blocks.data != null) {
            for (BlockItem item : blocks.data) {
                // Includes only blocks whose status is exactly "active", whether or not they are
                // closed.
                if (item.status.equals("active")) {
                    activeBlocks.add(item);
                }
            }
        }
        return activeBlocks;
    }

    public boolean hasHighlightedBlocks() {
        boolean floating = false;
        if (blocks != null && blocks.data != null) {
            for (BlockItem item : blocks.data) {
                // Counts closed blocks as well, so this can be true while getHighlightedBlocks
                // returns an empty list.
                if (item.status.equals("highlighted")) {
                    floating = true;
                    break;
                }
            }
        }
        return floating;
    }

}
