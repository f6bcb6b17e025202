package app.codec;

/** The private half of a key pair. */
public interface PrivateKeyHandle extends KeyHandle {
}
