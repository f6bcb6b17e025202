package app.codec;

/**
 * A card-style key as the factories build it: filled in by its own setters, then handed to a
 * cipher, MAC or agreement.
 */
public interface KeyHandle {
    boolean isInitialized();

    void reset();
}
