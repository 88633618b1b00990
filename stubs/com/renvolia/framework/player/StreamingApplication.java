/* Stand-in for the app framework's player contract: the player states that audio events carry, and the live
   controls of the application that owns the players. */
package com.renvolia.framework.player;

public interface StreamingApplication {

    enum PlayerState {
        STOPPED, IDLE, PAUSED, BUFFERING, NEXT, PLAYING, PREVIOUS, ERROR, PROGRESS, METADATA, CHROMECAST_HIJACK, CLOSE
    }

    void startStreaming();

    void stopStreaming();

    boolean isPlaying();
}
