/*
 * Singleton that keeps two user lists through userInfoManager, "continue_listening" and
 * "listen_later", and tells its Observable observers when either one changes. init registers it
 * for audio events, and audioEventReceived then reacts only to on-demand events. PLAYING seeks to
 * a saved position or restarts a nearly finished item. STOPPED stores a nearly finished item as
 * fully played. PROGRESS moves the current item between the two lists based on elapsed time.
 */
package com.bratebex.listen.model;

import com.bratebex.listen.controller.ListenMainApplication;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.OnDemandInfo;

import java.util.ArrayList;
import java.util.Observable;

public class ListeningManager extends Observable implements AudioEventListener {

private static final String TAG = "ListeningManager";

    private ListeningManager() {

    }

    private static ListeningManager instance;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static ListeningManager getInstance() {
        if (instance == null) {
            instance = new ListeningManager();
        }

        return instance;
    }

    /**
     * Read once when the singleton is built, so ListenMainApplication.getInstance must already
     * return the application by the first getInstance call.
     */
    protected ListenMainApplication app = ListenMainApplication.getInstance();
    /**
     * Recorded on PLAYING so that STOPPED checks the item that was actually played, even if
     * playlistIdx has moved since; it starts at 0.
     */
    private int lastPlayedPlaylistIdx = 0;

    /**
     * Registers this manager with the application as an audio event listener; the list updates in
     * audioEventReceived depend on this registration.
     */
    public void init() {

        app.addAudioEventListener(this);
    }

    /**
     * Adds the item to the continue-listening list, and notifies only when the first entry before
     * the update was not equal to this item or the list was null or empty. Re-adding the item that
     * is already first therefore changes nothing observers see.
     */
    public void addAudible(AudibleOnDemandItem audible) {
        // check whether top of list has changed
        ArrayList<AudibleOnDemandItem> audibles = app.userInfoManager.getAudibles("continue_listening");
        boolean hasChanged = false;
        if (audibles == null || audibles.size() == 0 || !audibles.get(0).equals(audible)) {
            hasChanged = true;
        }

        // delete and re-add
        app.userInfoManager.deleteAudible(audible.id, "continue_listening");
        app.userInfoManager.addAudible(audible, "continue_listening");

        if (hasChanged) {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Notifies only when the id was present, so deleting an absent id is silent.
     */
    public void deleteAudible(String audibleID) {
        if (app.userInfoManager.containsAudible(audibleID, "continue_listening")) {
            app.userInfoManager.deleteAudible(audibleID, "continue_listening");
            setChanged();
            notifyObservers();
        }
    }

    public boolean containsAudible(String audibleID) {
        return app.userInfoManager.containsAudible(audibleID, "continue_listening");
    }

    public boolean containsAudibles() {
        return app.userInfoManager.containsAudibles("continue_listening");
    }

    public int countAudibles() {
        return app.userInfoManager.countAudibles("continue_listening");
    }

    public ArrayList<AudibleOnDemandItem> getAudibles() {
        return app.userInfoManager.getAudibles("continue_listening");
    }

    public ArrayList<AudibleOnDemandItem> getAudibles(int maxAudibles) {
        return app.userInfoManager.getAudibles("continue_listening", maxAudibles);
    }

    public AudibleOnDemandItem getAudible(String audibleID) {
        return app.userInfoManager.getAudible(audibleID, "continue_listening");
    }

    // Bookmarked

    public void addBookmarkAudible(AudibleOnDemandItem audible) {
        app.userInfoManager.addAudible(audible, "listen_later");
        setChanged();
        notifyObservers();
    }

    public void deleteBookmarkAudible(String audibleID) {
        if (app.userInfoManager.containsAudible(audibleID, "listen_later")) {
            app.userInfoManager.deleteAudible(audibleID, "listen_later");
            setChanged();
            notifyObservers();
        }
    }

    public boolean containsBookmarkAudible(String audibleID) {
        return app.userInfoManager.containsAudible(audibleID, "listen_later");
    }

    public boolean containsBookmarkAudibles() {
        return app.userInfoManager.containsAudibles("listen_later");
    }

    public ArrayList<AudibleOnDemandItem> getBookmarkAudibles() {
        return app.userInfoManager.getAudibles("listen_later");
    }

    public AudibleOnDemandItem getBookmarkAudible(String audibleID) {
        return app.userInfoManager.getAudible(audibleID, "listen_later");
    }

    /**
     * Ignores every event whose type is not ON_DEMAND.
     */
    @Override
    public void audioEventReceived(AudioEvent event) {
        if (event.type == AudioEvent.AudioType.ON_DEMAND) {
            switch (event.state) {
                case PLAYING:

                    // we mark the current audible as listenable
                    AudibleOnDemandItem audible = (AudibleOnDemandItem) app.playlist.get(app.playlistIdx);
                    OnDemandInfo info = app.getOnDemandInfo(audible.id);
                    lastPlayedPlaylistIdx = app.playlistIdx;
                    if (info != null) {
                        // With duration 600000, a position of 590000 gives 605000 >= 600000, so
                        // playback restarts from 0 because fewer than 15000 remain.
                        if (app.getOnDemandPosition() + 15000 >= info.duration) {
                            // if we're at the end, then start from the beginning
                            app.seekOnDemand(0);
                        }
                        else if (app.getOnDemandPosition() == 0 && info.position > 0 && (info.position + 15000) <= info.duration) {
                            // start from last position
                            app.seekOnDemand(info.position);
                        }
                    }
                    break;
                case STOPPED:
                    // check if we're at the end of the track, sometimes it doesn't finish otherwise
                    audible = (AudibleOnDemandItem) app.playlist.get(lastPlayedPlaylistIdx);
                    info = app.getOnDemandInfo(audible.id);
                    // With duration 600000 and a saved position of 595000, the gap of 5000 is
                    // under 10000, so the position is stored as 600000 and the item counts as
                    // finished.
                    if (info != null && info.duration - info.position < 10000) {
                        app.onDemandServiceBinder.infoManager.updateOnDemandInfo(audible.id, info.duration, info.duration);
                    }
                    break;
                case PROGRESS:

                    if (event.data != null) {
                        audible = (AudibleOnDemandItem) app.playlist.get(app.playlistIdx);
                        int progress = event.data.getInt("progressMs");
                        int duration = event.data.getInt("durationMs");

                        // Up to 30000 the item is only removed from continue-listening. Past that
                        // point it leaves the bookmarks and is either re-added to
                        // continue-listening or, with under 10000 left, removed from it. For
                        // example, progress 45000 of duration 600000 calls addAudible.
                        if (progress > 30000) {
                            deleteBookmarkAudible(audible.id);

                            // give ten second buffer at the end because some times it stops just as it finishes
                            if (duration - progress < 10000) {
                                // remove as audible
                                deleteAudible(audible.id);
                            } else {
                                // add as audible
                                addAudible(audible);
                            }
                        } else {
                            // remove as audible
                            deleteAudible(audible.id);
                        }
                    }
                    break;
                default:

                    break;
            }
        }
    }
}
