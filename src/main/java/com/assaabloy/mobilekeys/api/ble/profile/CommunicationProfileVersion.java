package com.assaabloy.mobilekeys.api.ble.profile;

/** Version of a reader's advertised communication profile (V1NA: a version this library does not know). */
public enum CommunicationProfileVersion {
    V0, V1, V1NA
}
