package com.assaabloy.mobilekeys.api.ble;

/** A BLE device seen by the library: its address and its advertised name. */
public class Device {
    private final String address;
    private volatile String name;

    public Device(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String address() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
