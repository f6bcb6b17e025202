package app.codec;

/**
 * A Lifecycle whose active flag is fixed by the constructor; activate changes nothing.
 */
public class FlagHolder implements Lifecycle {
    private final boolean active;

    public FlagHolder(boolean enabled) {
        this.active = enabled;
    }

    @Override
    public void activate() {
    }

    @Override
    public boolean isActive() {
        return active;
    }
}
