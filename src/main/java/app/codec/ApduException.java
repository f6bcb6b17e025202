package app.codec;

/** Status of an APDU-level or crypto operation (same codes as CryptoStatusException). */
public class ApduException extends StatusWordException {

    public ApduException(short status) {
        super(status);
    }

    public static void throwStatus3(short status) throws ApduException {
        throw new ApduException(status);
    }
}
