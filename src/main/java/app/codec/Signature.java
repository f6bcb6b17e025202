package app.codec;

/** A MAC or signature over a key: initialise, feed with update, then sign or verify the last chunk. */
public abstract class Signature {

    public abstract void init(KeyHandle key, byte mode) throws CryptoStatusException;

    public abstract void initWithIv(KeyHandle key, byte mode, byte[] iv, short ivOffset, short ivLength) throws CryptoStatusException;

    public abstract short getMacLength() throws CryptoStatusException;

    public abstract byte getAlgorithm();

    public abstract void update(byte[] in, short inOffset, short inLength) throws CryptoStatusException;

    public abstract short sign(byte[] in, short inOffset, short inLength, byte[] sig, short sigOffset) throws CryptoStatusException;

    public abstract boolean verify(byte[] in, short inOffset, short inLength, byte[] sig, short sigOffset, short sigLength) throws CryptoStatusException;
}
