/*
 * Keeps the single pending deep link for the app in a lazily created instance. setLink turns an
 * Android Uri into a DeepLink whose action is chosen by exact match on the URI host, and any
 * unrecognised host counts as a station code. Handlers check hasLink, read getDeepLink and call
 * clearLink once the link is done. The class also stores a universal link id and default station
 * and action strings set from outside.
 */
package com.bratebex.listen.model;

import android.net.Uri;

import com.renvolia.framework.utils.Log;

public class DeepLinkManager
{
    private static final String URI_HOST_HOME = "home";
    private static final String URI_HOST_SHOWS = "shows";
    private static final String URI_HOST_QUEUE= "queue";
    private static final String URI_HOST_SETTINGS = "settings";
    private static final String URI_HOST_LISTEN_AGAIN = "listenagain";
    private static final String URI_HOST_BOX_SET = "boxset";
    private static final String URI_HOST_PODCAST = "podcast";
    private static final String URI_HOST_RADIO = "radio";
    private static final String URI_HOST_WEB = "web";
    private static final String URI_HOST_LOGIN = "login";
    private static final String URI_HOST_BRAND = "brand";
    private static DeepLinkManager instance = null;
    private DeepLink link = null;
    private String defaultAction = null;
    private String defaultStation = null;
    private String universalLinkId;


    protected DeepLinkManager(){
    }


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DeepLinkManager getInstance(){
        if(instance == null)
        {
            instance = new DeepLinkManager();
        }

        return instance;
    }


    public void setLink(Uri uri){
        Log.d("LNK setLink(" +((uri != null) ? uri.toString() : null)+")");

        if(uri != null){
            String encodedPath = uri.getEncodedPath();
            // A null encoded path is replaced with "" because the DeepLink constructor splits the
            // path. A null query is passed through, and DeepLink skips decoding it.
            link = new DeepLink(getAction(uri), uri.getHost(), (encodedPath != null) ? encodedPath : "", uri.getEncodedQuery());
        }else{
            // Passing null discards any link already stored, the same as clearLink.
            link = null;
        }
    }


    public void clearLink(){
        Log.d("LNK clearLink()");
        link = null;
    }

    public void setUniversalLinkId(String universalId){
        Log.d("LNK setUniversalLinkId("+universalId+")");
        universalLinkId = universalId;
    }


    public String getUniversalLinkId(){
        Log.d("LNK getUniversalLinkId()");
        return universalLinkId;
    }


    public void setDefaultStation(String station){
        defaultStation = station;
    }


    public void setDefaultAction(String defaultAction){
        this.defaultAction = defaultAction;
    }


    /**
     * Host matching is exact and case-sensitive, so "Home" falls through to STATION_CODE. Only a
     * missing host yields NONE.
     */
    private DeepLinkActionType getAction(Uri uri){
        String actionStr = uri.getHost();
        if(actionStr == null){
            return DeepLinkActionType.NONE;
        }else if(actionStr.equals(URI_HOST_HOME)){
            return DeepLinkActionType.HOME;
        }else if(actionStr.equals(URI_HOST_SHOWS)){
            return DeepLinkActionType.SHOWS;
        }else if(actionStr.equals(URI_HOST_QUEUE)){
            return DeepLinkActionType.QUEUE;
        }else if(actionStr.equals(URI_HOST_SETTINGS)){
            return DeepLinkActionType.SETTINGS;
        }else if(actionStr.equals(URI_HOST_LISTEN_AGAIN)){
            return DeepLinkActionType.LISTEN_AGAIN;
        }else if(actionStr.equals(URI_HOST_BOX_SET)){
            return DeepLinkActionType.BOX_SET;
        }else if(actionStr.equals(URI_HOST_PODCAST)){
            return DeepLinkActionType.PODCAST;
        }else if(actionStr.equals(URI_HOST_RADIO)){
            return DeepLinkActionType.RADIO;
        }else if(actionStr.equals(URI_HOST_WEB)){
            return DeepLinkActionType.WEB;
        }else if(actionStr.equals(URI_HOST_LOGIN)){
            return DeepLinkActionType.LOGIN;
        }else if(actionStr.equals(URI_HOST_BRAND)){
            return DeepLinkActionType.BRAND;
        }else{
            // Just station code
            return DeepLinkActionType.STATION_CODE;
        }
    }

    public DeepLink getDeepLink(){
        return link;
    }

    /**
     * True from a non-null setLink until clearLink or setLink(null).
     */
    public boolean hasLink(){
        return (link != null);
    }

}
