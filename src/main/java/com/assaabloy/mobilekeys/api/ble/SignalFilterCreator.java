package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

/** Creates the signal filter for a newly seen reader. */
public interface SignalFilterCreator {
    SignalFilter createFilter(String address);
}
