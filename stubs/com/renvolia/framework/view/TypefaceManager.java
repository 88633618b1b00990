/* Stand-in for the app framework's font cache: loads fonts from the app's assets (fonts/<file>, or <file>) and hands them out by file name. */
package com.renvolia.framework.view;

import android.content.Context;
import android.graphics.Typeface;

import com.renvolia.framework.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class TypefaceManager {

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static synchronized void addTypeface(Context context, String file) {
        if (typefaces.containsKey(file)) return;
        for (String path : new String[]{"fonts/" + file, file}) {
            try {
                typefaces.put(file, Typeface.createFromAsset(context.getAssets(), path));
                return;
            } catch (RuntimeException e) {
                // try the next location
            }
        }
        Log.e("Font not found in assets: " + file);
    }

    /** The font added under this file name, or null. */
    public static synchronized Typeface getTypeface(String file) {
        return typefaces.get(file);
    }
}
