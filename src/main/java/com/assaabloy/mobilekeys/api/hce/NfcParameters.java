package com.assaabloy.mobilekeys.api.hce;

/** How the card-emulation service answers readers: when NFC is tried, the session's timeout and back-off. */
public class NfcParameters {
    /** Whether NFC is tried at all. */
    public interface AttemptNfcPredicate {
        boolean attemptNfc();
    }

    private final boolean attemptNfcWithScreenOff;
    private final AttemptNfcPredicate attemptNfcPredicate;
    private final int timeout;
    private final long transactionBackOff;
    private final int numberOfNfcTransactionsNeeded;

    public NfcParameters(boolean attemptNfcWithScreenOff, AttemptNfcPredicate attemptNfcPredicate, int timeout,
                         long transactionBackOff, int numberOfNfcTransactionsNeeded) {
        this.attemptNfcWithScreenOff = attemptNfcWithScreenOff;
        this.attemptNfcPredicate = attemptNfcPredicate;
        this.timeout = timeout;
        this.transactionBackOff = transactionBackOff;
        this.numberOfNfcTransactionsNeeded = numberOfNfcTransactionsNeeded;
    }

    public boolean attemptNfcWithScreenOff() {
        return attemptNfcWithScreenOff;
    }

    public AttemptNfcPredicate attemptNfcPredicate() {
        return attemptNfcPredicate;
    }

    /** Milliseconds that a session lingers; 0 or less: no limit. */
    public int timeout() {
        return timeout;
    }

    public long transactionBackOff() {
        return transactionBackOff;
    }

    public int numberOfNfcTransactionsNeeded() {
        return numberOfNfcTransactionsNeeded;
    }
}
