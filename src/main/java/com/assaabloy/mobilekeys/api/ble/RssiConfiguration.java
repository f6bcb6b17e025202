/*
 * Holds four signal strength thresholds, one per opening type. They are set once in the
 * constructor and read back through plain getters.
 */
package com.assaabloy.mobilekeys.api.ble;

/** Signal strength thresholds a reader advertises for its opening types. */
public class RssiConfiguration {
    private final int rssiBle;
    private final int rssiIble;
    private final int rssiBleDoor;
    private final int rssiBleIfe;

    /**
     * All four arguments are ints, so swapping two of them still compiles but silently attaches a
     * threshold to the wrong opening type.
     */
    public RssiConfiguration(int rssiBle, int rssiIble, int rssiBleDoor, int rssiBleIfe) {
        this.rssiBle = rssiBle;
        this.rssiIble = rssiIble;
        this.rssiBleDoor = rssiBleDoor;
        this.rssiBleIfe = rssiBleIfe;
    }

    public int getRssiBle() {
        return rssiBle;
    }

    public int getRssiIble() {
        return rssiIble;
    }

    public int getRssiBleDoor() {
        return rssiBleDoor;
    }

    public int getRssiBleIfe() {
        return rssiBleIfe;
    }
}
