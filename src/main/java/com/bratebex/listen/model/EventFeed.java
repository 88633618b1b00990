package com.bratebex.listen.model;

import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the HTML of an in-stream event and notifies observers with it as a String. A body that
 * can't be read is passed on as the Exception.
 */
public class EventFeed extends Feed {

    @Override
    public void parseData(InputStream data) {
        Log.d("INS parseData()");
        String html;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = data.read(buffer)) != -1; ) out.write(buffer, 0, n);
            html = out.toString("UTF-8");
        } catch (IOException e) {
            setChanged();
            notifyObservers(e);
            return;
        }
        setChanged();
        notifyObservers(html);
    }
}
