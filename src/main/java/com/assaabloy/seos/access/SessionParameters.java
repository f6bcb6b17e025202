package com.assaabloy.seos.access;

import com.assaabloy.seos.access.domain.Oid;

/** How a session is opened: as admin (no ADF) or on one ADF named by its OID. */
public final class SessionParameters {
    public static final int MODE_ADMIN = 0;
    public static final int MODE_ADF = 1;

    private final int mode;
    private final Oid oid;

    private SessionParameters(int mode, Oid oid) {
        this.mode = mode;
        this.oid = oid;
    }

    public static SessionParameters admin() {
        return new SessionParameters(MODE_ADMIN, null);
    }

    public static SessionParameters forAdf(Oid oid) {
        return new SessionParameters(MODE_ADF, oid);
    }

    public int getMode() {
        return mode;
    }

    public Oid getOid() {
        return oid;
    }
}
