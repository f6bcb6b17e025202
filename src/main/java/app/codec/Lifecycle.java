package app.codec;

/**
 * Something that can be activated and asked whether it is active.
 */
public interface Lifecycle {
    void activate();

    boolean isActive();
}
