/*
 * Holds one recorded frame's sequence number, which names its saved JPEG, and its capture time.
 */
package com.evnenex.helper;

public class EvnenexFrame {
    public long order;
    public long time;

    public EvnenexFrame(long order, long time) {
        this.order = order;
        this.time = time;
    }
}
