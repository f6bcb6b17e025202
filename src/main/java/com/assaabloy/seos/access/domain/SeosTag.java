/*
 * Keeps a tag number and writes it as one byte up to 0xFF, otherwise as two bytes high first
 * (0x5F24 gives 5F 24).
 */
package com.assaabloy.seos.access.domain;

/** A one- or two-byte data object tag. */
public final class SeosTag {
    private final int tag;

    public SeosTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    public byte[] toBytes() {
        return tag > 0xFF ? new byte[]{(byte) (tag >> 8), (byte) tag} : new byte[]{(byte) tag};
    }
}
