package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the location codes near a place (a JSON array of strings, nearest first) and notifies
 * observers with them as a List of String. A failed load or a body that doesn't parse gives an
 * empty list, so observers always get a list.
 */
public class PostcodeSearchFeed extends Feed {

    private Gson gson = new Gson();

    @Override
    public void parseData(InputStream data) {
        Log.d("REG parseData()");
        List<String> codes = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, "UTF-8"));
            codes = gson.fromJson(reader, new TypeToken<ArrayList<String>>() {}.getType());
        } catch (JsonParseException | java.io.IOException e) {
            Log.d("REG Exception: " + e.getMessage());
        }
        setChanged();
        notifyObservers(codes == null ? new ArrayList<String>() : codes);
    }

    @Override
    public void notifyObservers(Object data) {
        super.notifyObservers(data instanceof Exception ? new ArrayList<String>() : data);
    }
}
