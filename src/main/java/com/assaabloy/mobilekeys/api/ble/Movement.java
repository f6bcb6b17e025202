package com.assaabloy.mobilekeys.api.ble;

/** Direction of a reader's signal trend: getting stronger (towards), weaker (away) or steady. */
public enum Movement {
    STATIC, TOWARDS, AWAY
}
