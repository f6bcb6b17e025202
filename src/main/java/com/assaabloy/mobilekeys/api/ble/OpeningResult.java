package com.assaabloy.mobilekeys.api.ble;

import java.util.Arrays;

/** Result of a finished opening: status, the status payload the reader sent, and the opening type. */
public class OpeningResult {
    private final OpeningStatus status;
    private final byte[] statusPayload;
    private final OpeningType openingType;

    public OpeningResult(OpeningStatus status, byte[] statusPayload, OpeningType openingType) {
        this.status = status;
        this.statusPayload = statusPayload == null ? new byte[0] : Arrays.copyOf(statusPayload, statusPayload.length);
        this.openingType = openingType;
    }

    public OpeningStatus getOpeningStatus() {
        return status;
    }

    public byte[] getStatusPayload() {
        return Arrays.copyOf(statusPayload, statusPayload.length);
    }

    public OpeningType getOpeningType() {
        return openingType;
    }
}
