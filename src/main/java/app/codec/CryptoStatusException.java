package app.codec;

/** Status of the crypto layer: 1 illegal value, 2 key not initialised, 3 no such algorithm, 4 not initialised, 5 illegal use. */
public class CryptoStatusException extends StatusWordException {

    public CryptoStatusException(short status) {
        super(status);
    }

    public static void throwStatus3(short status) throws CryptoStatusException {
        throw new CryptoStatusException(status);
    }
}
