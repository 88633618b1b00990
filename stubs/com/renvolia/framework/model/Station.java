/* Stand-in for the app framework's live stream description: what the streaming service plays and shows. */
package com.renvolia.framework.model;

import java.util.HashMap;

public class Station {

    public final String name;
    public final String description;
    public final String hqUrl;
    public final String lqUrl;
    public final String imageUrl;
    public final String mimeType;
    public final HashMap<String, String> chromecastCustomMetadata;

    public Station(String name, String description, String hqUrl, String lqUrl, String imageUrl, String mimeType, HashMap<String, String> chromecastCustomMetadata) {
        this.name = name;
        this.description = description;
        this.hqUrl = hqUrl;
        this.lqUrl = lqUrl;
        this.imageUrl = imageUrl;
        this.mimeType = mimeType;
        this.chromecastCustomMetadata = chromecastCustomMetadata;
    }

    /** The value named "name", "description", "hqUrl", "lqUrl", "imageUrl" or "mimeType"; null for any other. */
    public String getValue(String key) {
        switch (key) {
            case "name": return name;
            case "description": return description;
            case "hqUrl": return hqUrl;
            case "lqUrl": return lqUrl;
            case "imageUrl": return imageUrl;
            case "mimeType": return mimeType;
            default: return chromecastCustomMetadata == null ? null : chromecastCustomMetadata.get(key);
        }
    }

    public String getUrl(boolean hq) {
        return (hq && hqUrl != null) || lqUrl == null ? hqUrl : lqUrl;
    }
}
