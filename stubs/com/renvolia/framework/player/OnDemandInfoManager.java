/* Stand-in for the app framework's on-demand progress store: position and duration per item id, kept in the
   SharedPreferences file "ondemand_info". */
package com.renvolia.framework.player;

import android.content.Context;
import android.content.SharedPreferences;

public class OnDemandInfoManager {

    private final SharedPreferences preferences;

    public OnDemandInfoManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("ondemand_info", Context.MODE_PRIVATE);
    }

    public void updateOnDemandInfo(String id, int position, int duration) {
        if (id == null) return;
        preferences.edit().putString(id, position + "," + duration).apply();
    }

    /** null when nothing is stored for the id. */
    public OnDemandInfo getOnDemandInfo(String id) {
        String value = id == null ? null : preferences.getString(id, null);
        if (value == null) return null;
        String[] parts = value.split(",");
        try {
            return new OnDemandInfo(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
