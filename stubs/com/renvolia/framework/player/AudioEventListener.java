/* Stand-in for the app framework's player listener. */
package com.renvolia.framework.player;

public interface AudioEventListener {

    void audioEventReceived(AudioEvent event);
}
