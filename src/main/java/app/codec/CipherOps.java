package app.codec;

/** Sets and reads back the key bytes of a symmetric key. */
public interface CipherOps extends KeyHandle {
    void setKey(byte[] keyData, short offset);

    byte getKey(byte[] keyData, short offset);
}
