/*
 * Lists the library's internal error codes and maps a server's HTTP status code to one of them.
 */
package com.assaabloy.mobilekeys.api.internal;

/** What went wrong inside the library. */
public enum InternalErrorCode {
    INTERNAL_ERROR, UNKNOWN_ERROR, SDK_BUSY, API_SESSION_CLOSED, SECURE_ELEMENT_ERROR, ENDPOINT_ERROR,
    DATA_STORAGE_ENCRYPTION_FAILED, DATA_STORAGE_DECRYPTION_FAILED,
    SERVER_COMMUNICATION_FAILED, UNKNOWN_INVITATION_CODE, SERVER_UNAUTHORIZED, SERVER_ERROR, SERVER_REFUSED;

    /** The code for a server's HTTP status. */
    public static InternalErrorCode fromStatusCode(int statusCode) {
        if (statusCode == 404) {
            return UNKNOWN_INVITATION_CODE;
        }
        if (statusCode == 401 || statusCode == 403) {
            return SERVER_UNAUTHORIZED;
        }
        // Every status not matched above lands here. For example, 500 or 503 give SERVER_ERROR,
        // while 400, or even 200, give SERVER_REFUSED.
        return statusCode >= 500 ? SERVER_ERROR : SERVER_REFUSED;
    }
}
