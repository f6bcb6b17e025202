package com.assaabloy.mobilekeys.api.ble;

/** Ways a reader can be opened; each has its bit in the flags byte of a reader's advertised profile. */
public enum OpeningType {
    PROXIMITY((byte) 0x01),
    MOTION((byte) 0x02),
    SEAMLESS((byte) 0x04),
    ENHANCED_TAP((byte) 0x08),
    PROXIMITY_ENHANCED((byte) 0x20);

    private final byte bitMask;

    OpeningType(byte bitMask) {
        this.bitMask = bitMask;
    }

    public byte supportedBitMask() {
        return bitMask;
    }
}
