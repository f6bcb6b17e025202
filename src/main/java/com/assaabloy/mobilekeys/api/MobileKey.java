package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;

/** A key that the applet holds: its OID and the metadata stored with it. */
public class MobileKey {
    private final Oid identifier;
    private final Metadata metadata;

    public MobileKey(Oid identifier, Metadata metadata) {
        this.identifier = identifier;
        this.metadata = metadata;
    }

    public Oid getIdentifier() {
        return identifier;
    }

    public String getExternalId() {
        return metadata.getExternalId();
    }

    public String getReadbackURL() {
        return metadata.getReadbackUrl();
    }
}
