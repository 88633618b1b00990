/*
 * Breaks a deep link's action, host, encoded path and query into fields that navigation code
 * reads. The constructor splits the path on "/". The first real segment becomes segment1, or the
 * host when there is no path. A "play" segment in the second or third position sets play. The
 * query is URL-decoded as UTF-8, and getUrl returns what follows its first '='.
 */
package com.bratebex.listen.model;

import java.net.URLDecoder;

public class DeepLink
{
    public DeepLinkActionType action;
    public String host;
    public String segment1;
    public String segment2;
    public String query;
    public boolean play = false;
    public boolean fromBlocksFeed = false;


    public DeepLink(DeepLinkActionType action, String host, String path, String query){
        this.action = action;

        // A leading slash makes segments[0] empty. For example, "/abc/play" gives ["", "abc",
        // "play"], so segment1 is "abc" and play is true. A null path would throw here.
        String[] segments = path.split("/");
        this.host = host;

        // An empty path splits to [""], which has length 1, so a bare host such as one for a
        // station code becomes segment1 and also requests playback.
        if(segments == null || segments.length <= 1){
            segment1 = host;   // Link without a path: use the host as the first segment
            play = true;
        }

        if(segments != null && segments.length > 1) {
            segment1 = segments[1];
        }

        if(segments != null && segments.length > 2){
            // The second segment is either the play flag or segment2, never both. So "/abc/play/x"
            // leaves segment2 null.
            if(segments[2].equals("play")){
                play = true;
            }else{
                segment2 = segments[2];
            }
        }

        if(segments != null && segments.length > 3){
            if(segments[3].equals("play")){
                play = true;
            }
        }


        if(query != null)  {
            try {
                // If decoding throws, the error is printed and query stays null, so getUrl then
                // returns null.
                this.query = URLDecoder.decode(query, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public String getUrl(){

        if (query != null) {
            try {
                int startIdx = query.indexOf('=');   // Find start of url

                return query.substring(startIdx + 1);   // +1 to get start of http in url
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public String getHost(){
        return host;
    }

    public boolean isFromBlocksFeed(){return fromBlocksFeed;}

    public void setFromBlocksFeed(boolean fromBlocksFeed){this.fromBlocksFeed = fromBlocksFeed;}

    @Override
    public String toString() {
        return "DeepLink{" +
                "action='" + action.name() + '\'' +
                ", segment1='" + ((segment1 == null) ? "null" : segment1) + '\'' +
                ", segment2='" + ((segment2 == null) ? "null" : segment2) + '\'' +
                ", query='" +  ((query == null) ? "null" : query) + '\'' +
                ", play='" +  play + '\'' +
                ", fromBlocksFeed='" +  fromBlocksFeed + '\'' +
                '}';
    }
}
