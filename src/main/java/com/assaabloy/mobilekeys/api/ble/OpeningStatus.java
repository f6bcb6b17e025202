package com.assaabloy.mobilekeys.api.ble;

/** Outcome of an opening, with the status code a reader sends in its end of transmission. */
public enum OpeningStatus {
    SUCCESS(0x00),
    ACCESS_DENIED(0x01),
    NO_KEY(0x02),
    TIMED_OUT(0x03),
    BLUETOOTH_COMMUNICATION_FAILED(0x04),
    UNKNOWN(0xff);

    private final int code;

    OpeningStatus(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    public static OpeningStatus fromCode(int code) {
        for (OpeningStatus status : values()) {
            if (status.code == (code & 0xff)) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
