/* Stand-in for the app framework's saved on-demand progress: last position and duration of an item, in ms. */
package com.renvolia.framework.player;

public class OnDemandInfo {

    public int position;
    public int duration;

    public OnDemandInfo(int position, int duration) {
        this.position = position;
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "OnDemandInfo(position=" + position + ", duration=" + duration + ")";
    }
}
