package app.codec;

/**
 * Process-wide static flag that markInitialized sets to true; no shown code ever clears it.
 */
public class InitState {
    public static boolean initialized = false;

    private InitState() {
    }

    public static void markInitialized() {
        initialized = true;
    }
}
