package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.StatusWord;

/** What a reader connection reports, read from the status word that ended an exchange. */
public enum ReaderConnectionInfoType {
    INFO_NO_INFO, INFO_SUCCESS, INFO_ACCESS_DENIED, INFO_NO_KEY, INFO_FAILED;

    /**
     * NO_ERROR gives success, the security-status and conditions words give access denied, and
     * file-not-found or referenced-data-not-found give no key. Every other word gives INFO_FAILED,
     * and INFO_NO_INFO is never produced here. A null word throws NullPointerException from the
     * switch.
     */
    public static ReaderConnectionInfoType fromStatusWord(StatusWord word) {
        switch (word) {
            case NO_ERROR:
                return INFO_SUCCESS;
            case SECURITY_STATUS_NOT_SATISFIED:
            case CONDITIONS_NOT_SATISFIED:
                return INFO_ACCESS_DENIED;
            case FILE_NOT_FOUND:
            case REFERENCED_DATA_NOT_FOUND:
                return INFO_NO_KEY;
            default:
                return INFO_FAILED;
        }
    }
}
