package app.codec;

/**
 * Stops the application's process immediately.
 */
public final class ProcessKiller {
    public static int stateA = 79, stateB = 1, modulus = 2;

    private ProcessKiller() {
        // Utility class; prevent instantiation.
    }

    public static void killOwnProcess() {
        int pid = android.os.Process.myPid();
        // Adjust the state fields when the parity check fails.
        if ((stateA * (stateA + stateB)) % modulus != 0) {
            stateA = getBeta();
            stateB = 15;
        }
        // Signals the current process by its own pid, so nothing after this call can be relied on
        // to run.
        android.os.Process.killProcess(pid);
    }

    public static int getBeta(){
        int beta = 36 + 6;
        return beta;
    }
}
