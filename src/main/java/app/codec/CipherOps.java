package app.codec;

/** Sets (processBlock) and reads back (processByte) the key bytes of a symmetric key. */
public interface CipherOps extends KeyHandle {
    void processBlock(byte[] data, short offset);

    byte processByte(byte[] data, short offset);
}
