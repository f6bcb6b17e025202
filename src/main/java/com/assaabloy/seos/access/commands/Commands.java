/*
 * Builds Command objects that pair an APDU from SeosApduFactory with a parser for the applet's
 * answer. listAdf packs its two booleans into P2 and turns the TLV response into an ordered map
 * from OID to metadata. readAdf sends a GET ADF for one OID and hands back the response data
 * unchanged.
 */
package com.assaabloy.seos.access.commands;

import app.codec.ApduUtils;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;

import java.util.LinkedHashMap;
import java.util.Map;

/** The commands the library sends in a session. */
public final class Commands {
    private Commands() {
    }

    /** Lists the ADFs: each entry 30 { 06 oid [A0 metadata] }. */
    public static Command<Map<Oid, Metadata>> listAdf(final boolean withMetadata, final boolean all) {
        return new Command<Map<Oid, Metadata>>() {
            @Override
            public ApduCommand toApdu() {
                // P2 bit 0 comes from withMetadata and bit 1 from all; both true gives 3, only
                // withMetadata gives 1.
                return SeosApduFactory.listAdfCommand((withMetadata ? 1 : 0) | (all ? 2 : 0));
            }

            @Override
            public Map<Oid, Metadata> parse(byte[] data) {
                // LinkedHashMap keeps the applet's order; a repeated OID replaces the earlier
                // entry in place.
                Map<Oid, Metadata> out = new LinkedHashMap<>();
                for (Map.Entry<Integer, byte[]> entry : ApduUtils.parseTlvs(data)) {
                    // One top-level tag other than 30 rejects the whole list.
                    if (entry.getKey() != 0x30) {
                        throw new IllegalArgumentException("unexpected tag in ADF list");
                    }
                    byte[] oid = ApduUtils.find(entry.getValue(), 0x06);
                    byte[] meta = ApduUtils.find(entry.getValue(), 0xA0);
                    // An entry whose A0 lookup yields null gets a Metadata with all fields null
                    // and flags 0.
                    out.put(Oid.fromBytes(oid), meta == null ? new Metadata(null, null, null, 0) : Metadata.decode(meta));
                }
                return out;
            }
        };
    }

    /** Reads the data of one ADF (its key check value and metadata) for a readback. */
    public static Command<byte[]> readAdf(final Oid oid) {
        return new Command<byte[]>() {
            @Override
            public ApduCommand toApdu() {
                return SeosApduFactory.getAdfCommand(oid.encode());
            }

            @Override
            public byte[] parse(byte[] data) {
                // No decoding here; callers read the TLVs themselves.
                return data;
            }
        };
    }
}
