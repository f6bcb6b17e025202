/*
 * Represents an object identifier by its dotted text. It converts to and from DER content bytes,
 * with no tag or length. The constructor calls encode at once, so malformed text throws there.
 * fromBytes reads base-128 subidentifiers and splits the first one into two arcs. encode joins the
 * first two arcs as 40·a+b and writes every arc big-endian in 7-bit groups, with 0x80 set on all
 * bytes but the last. Equality and hashing use the dotted text.
 */
package com.assaabloy.seos.access.domain;

import java.io.ByteArrayOutputStream;

/** An object identifier naming an ADF (a key) in the applet, kept as its DER content bytes. */
public final class Oid {
    private final String value;

    public Oid(String dotted) {
        this.value = dotted;
        // The bytes are discarded; the call only validates the text.
        encode();
    }

    public static Oid fromBytes(byte[] der) {
        // A last byte with bit 7 set means the final subidentifier is cut off.
        if (der.length == 0 || (der[der.length - 1] & 0x80) != 0) {
            throw new IllegalArgumentException("bad OID encoding");
        }
        StringBuilder sb = new StringBuilder();
        long v = 0;
        boolean first = true;
        for (byte b : der) {
            // Appends 7 bits per byte: 88 37 gives 8·128+55 = 1079.
            v = (v << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                if (first) {
                    // Values below 40 start with 0, below 80 with 1, and anything else with 2.
                    // 1079 becomes 2.999 and 42 becomes 1.2.
                    int a = (int) Math.min(v / 40, 2);
                    sb.append(a).append('.').append(v - 40L * a);
                    first = false;
                } else {
                    sb.append('.').append(v);
                }
                // Starts the next subidentifier.
                v = 0;
            }
        }
        return new Oid(sb.toString());
    }

    public byte[] encode() {
        String[] parts = value.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("OID needs two arcs: " + value);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "1.2.840" gives 1·40+2 = 42 as the first subidentifier.
        long first = Long.parseLong(parts[0]) * 40 + Long.parseLong(parts[1]);
        writeArc(out, first);
        for (int i = 2; i < parts.length; i++) {
            writeArc(out, Long.parseLong(parts[i]));
        }
        return out.toByteArray();
    }

    private static void writeArc(ByteArrayOutputStream out, long arc) {
        if (arc < 0) {
            throw new IllegalArgumentException("negative arc");
        }
        int n = 0;
        // Counts the 7-bit groups above the lowest; 840 gives n = 1 because 840 >> 7 = 6.
        for (long t = arc; t >= 0x80; t >>= 7) {
            n++;
        }
        for (int i = n; i > 0; i--) {
            // For 840 this writes 6 | 0x80 = 86, and the line after writes 840 & 0x7F = 48, giving
            // 86 48.
            out.write((int) ((arc >> (7 * i)) & 0x7F) | 0x80);
        }
        out.write((int) (arc & 0x7F));
    }

    public String value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Oid && ((Oid) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
