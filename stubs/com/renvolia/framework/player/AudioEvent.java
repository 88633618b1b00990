/* Stand-in for the app framework's player event: a state change, progress or metadata of the live or on-demand
   player. data holds "progressMs" and "durationMs" (PROGRESS and on-demand events) and "metadata" (the stream's raw
   ICY metadata, METADATA). */
package com.renvolia.framework.player;

import android.os.Bundle;

import com.renvolia.framework.player.StreamingApplication.PlayerState;

public class AudioEvent {

    public enum AudioType {
        LIVE, LIVE_SEEKABLE, ON_DEMAND
    }

    public final PlayerState state;
    public final AudioType type;
    public final Bundle data;

    public AudioEvent(PlayerState state, AudioType type, Bundle data) {
        this.state = state;
        this.type = type;
        this.data = data == null ? new Bundle() : data;
    }

    @Override
    public String toString() {
        return "AudioEvent(" + state + ", " + type + ", " + data + ")";
    }
}
