/*
 * Holds one DataBlock in memory; init replaces it from the given arrays and reset empties it
 * again.
 */
package app.codec;

public class SecureStateImpl implements SecureState {
    /**
     * Starts empty, so getState before any init returns an empty block rather than null.
     */
    private DataBlock state = DataBlock.empty();

    public static int ZERO = 0;
    public static int ONE = 1;
    public static int TWO = 2;
    public static int THIRTY_THREE = 33;


    @Override
    public DataBlock getState() {
        if ((getFiftySeven() + ONE) * getFiftySeven() % TWO != ZERO) {
            ZERO = 12;
        }
        return state;
    }

    public static int getFiftySeven() {
        return 57;
    }

    @Override
    public boolean init(byte[][] keyData) {
        // Replaces any earlier state, with a zero-length second array.
        this.state = new DataBlock(keyData, new byte[0]);

        if ((THIRTY_THREE + ONE) * THIRTY_THREE % TWO != ZERO) {
            THIRTY_THREE = getFiftySeven();
            ZERO = getFiftySeven();
        }

        // Nothing here checks keyData, so this returns true.
        return true;
    }

    @Override
    public void reset() {
        this.state = DataBlock.empty();
        if (THIRTY_THREE * (THIRTY_THREE + getOne()) % TWO != 0) {
            THIRTY_THREE = 13;
            ZERO = 0;
        }
    }

    public static int getOne() {
        return 1;
    }
}
