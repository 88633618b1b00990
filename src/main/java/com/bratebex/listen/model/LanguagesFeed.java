package com.bratebex.listen.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renvolia.framework.model.okhttp3.Feed;
import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Loads the languages JSON ({"languages":[{"code":"en","strings":{...}}]}) into Languages and
 * notifies observers with it. A body that doesn't parse, or an empty one, is passed on as the
 * Exception, so the caller can fall back to the bundled file.
 */
public class LanguagesFeed extends Feed {

    private Gson gson = new Gson();

    private Languages languages;

    @Override
    public void parseData(InputStream data) {
        Log.d("LAN parseData()");
        Languages parsed;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data, "UTF-8"));
            parsed = gson.fromJson(reader, Languages.class);
            if (parsed == null || parsed.languages == null) throw new JsonParseException("No languages");
        } catch (Exception e) {
            Log.d("LAN Exception: " + e.getMessage());
            setChanged();
            notifyObservers(e);
            return;
        }
        languages = parsed;
        setChanged();
        notifyObservers(languages);
    }

    /**
     * The language with this code, or null while nothing is loaded or no language matches.
     */
    public Language getLanguage(String code) {
        return languages == null ? null : languages.getLanguage(code);
    }
}
