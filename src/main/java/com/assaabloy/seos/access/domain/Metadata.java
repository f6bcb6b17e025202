/*
 * Holds an ADF's external id, label, readback URL and flags, and converts them to and from a run
 * of TLVs. encode writes tags 80, 81 and 82 only for non-null strings, then always writes tag 83
 * with the flags. decode walks the TLVs from ApduUtils.parseTlvs, fills each field from its tag
 * and leaves the rest at null or 0. The result is a new immutable Metadata.
 */
package com.assaabloy.seos.access.domain;

import app.codec.ApduUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** What the applet keeps about an ADF besides its key: ids, label, readback address and flags. */
public final class Metadata {
    /**
     * Context tags 80 to 83 follow one another in the order encode writes them.
     */
    static final int TAG_EXTERNAL_ID = 0x80;
    static final int TAG_LABEL = 0x81;
    static final int TAG_READBACK_URL = 0x82;
    static final int TAG_FLAGS = 0x83;

    /** Flag of an ADF listed only when all ADFs are asked for. */
    public static final int FLAG_SECOND = 0x02;

    private final String externalId;
    private final String label;
    private final String readbackUrl;
    /**
     * Only the low 8 bits survive encoding: 0x102 is written as 02.
     */
    private final int flags;

    public Metadata(String externalId, String label, String readbackUrl, int flags) {
        this.externalId = externalId;
        this.label = label;
        this.readbackUrl = readbackUrl;
        this.flags = flags;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getLabel() {
        return label;
    }

    public String getReadbackUrl() {
        return readbackUrl;
    }

    public int getFlags() {
        return flags;
    }

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, TAG_EXTERNAL_ID, externalId);
        put(out, TAG_LABEL, label);
        put(out, TAG_READBACK_URL, readbackUrl);
        // The flags TLV is written even when flags is 0, unlike the strings.
        byte[] f = ApduUtils.tlv(TAG_FLAGS, new byte[]{(byte) flags});
        out.write(f, 0, f.length);
        return out.toByteArray();
    }

    /**
     * A null string writes nothing, so decode returns null for that field.
     */
    private static void put(ByteArrayOutputStream out, int tag, String s) {
        if (s != null) {
            byte[] t = ApduUtils.tlv(tag, s.getBytes(StandardCharsets.UTF_8));
            out.write(t, 0, t.length);
        }
    }

    public static Metadata decode(byte[] data) {
        String ext = null;
        String label = null;
        String url = null;
        int flags = 0;
        for (Map.Entry<Integer, byte[]> e : ApduUtils.parseTlvs(data)) {
            // Every value is decoded as UTF-8 up front, but the text is used only for the three
            // string tags.
            String s = new String(e.getValue(), StandardCharsets.UTF_8);
            // If a tag repeats, the last value wins; unknown tags are skipped.
            switch (e.getKey()) {
                case TAG_EXTERNAL_ID: ext = s; break;
                case TAG_LABEL: label = s; break;
                case TAG_READBACK_URL: url = s; break;
                // An empty flags value gives 0; 0xFF masking keeps the result in 0..255.
                case TAG_FLAGS: flags = e.getValue().length > 0 ? e.getValue()[0] & 0xFF : 0; break;
                default: break;
            }
        }
        return new Metadata(ext, label, url, flags);
    }
}
