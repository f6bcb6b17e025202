/*
 * Contract for a DataBlock state that is set from byte arrays and reset.
 */
package app.codec;

public interface SecureState {
    DataBlock getState();

    boolean init(byte[][] data);

    void reset();
}
