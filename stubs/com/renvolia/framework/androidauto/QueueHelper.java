/* Stand-in for the app framework's Android Auto play queue helpers. Queue items carry the metadata's media id
   ("<music id>|<music type>") and their position as queue id. */
package com.renvolia.framework.androidauto;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.List;

public class QueueHelper {

    public static class QueueWrapper {

        private ArrayList<MediaSessionCompat.QueueItem> playingQueue = new ArrayList<>();
        private String mediaId;

        public ArrayList<MediaSessionCompat.QueueItem> getPlayingQueue() {
            return playingQueue;
        }

        public void setPlayingQueue(List<MediaSessionCompat.QueueItem> queue) {
            playingQueue = queue == null ? new ArrayList<>() : new ArrayList<>(queue);
        }

        /** The browse category the queue was built from. */
        public String getMediaId() {
            return mediaId;
        }

        public void setMediaId(String mediaId) {
            this.mediaId = mediaId;
        }
    }

    public static List<MediaSessionCompat.QueueItem> convertToQueue(List<MediaMetadataCompat> tracks) {
        List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
        if (tracks == null) return queue;
        int id = 0;
        for (MediaMetadataCompat track : tracks) {
            if (track != null) queue.add(new MediaSessionCompat.QueueItem(track.getDescription(), id++));
        }
        return queue;
    }

    /** The index of the item with this media id, or -1. */
    public static int getMusicIndexOnQueue(List<MediaSessionCompat.QueueItem> queue, String mediaId) {
        if (queue == null || mediaId == null) return -1;
        for (int i = 0; i < queue.size(); i++) {
            if (mediaId.equals(queue.get(i).getDescription().getMediaId())) return i;
        }
        return -1;
    }
}
