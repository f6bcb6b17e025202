package com.assaabloy.mobilekeys.api.ble;

/** How quickly averaged signal strength follows new readings (the weight given to a new reading). */
public enum RssiSensitivity {
    LOW(0.5), NORMAL(1.0), HIGH(1.5);

    private final double weight;

    RssiSensitivity(double weight) {
        this.weight = weight;
    }

    public double weight() {
        return weight;
    }
}
