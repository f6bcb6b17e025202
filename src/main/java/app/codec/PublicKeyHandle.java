package app.codec;

/** The public half of a key pair. */
public interface PublicKeyHandle extends KeyHandle {
}
