package com.assaabloy.seos.access.domain;

/** What the applet answered when a session was opened: the selected ADF (null for an admin session). */
public final class SelectionResult {
    private final Oid selectedOid;
    private final byte[] data;

    public SelectionResult(Oid selectedOid, byte[] data) {
        this.selectedOid = selectedOid;
        this.data = data.clone();
    }

    public Oid getSelectedOid() {
        return selectedOid;
    }

    public byte[] getData() {
        return data.clone();
    }
}
