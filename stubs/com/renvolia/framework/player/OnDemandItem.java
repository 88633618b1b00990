/* Stand-in for the app framework's on-demand item: what the on-demand service plays. Serializable (the cast
   data, a JSONObject, is transient) and equal by id. */
package com.renvolia.framework.player;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;

public class OnDemandItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public String description;
    public String hqUrl;
    public String lqUrl;
    public String imageUrl;
    public String mimeType;
    public String remoteUrlForChromecast;
    public transient JSONObject chromecastCustomData;
    public HashMap<String, String> chromecastCustomMetadata;

    public OnDemandItem() {
    }

    /** The high-quality URL when asked for and present, else the other one. */
    public String getUrl(boolean hq) {
        return (hq && hqUrl != null) || lqUrl == null ? hqUrl : lqUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OnDemandItem)) return false;
        return id != null && id.equals(((OnDemandItem) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
