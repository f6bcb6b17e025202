/*
 * Two boolean callbacks: toggle takes a desired state and returns a boolean, and onStateChanged
 * receives a state.
 */
package app.codec;

public interface StateListener {
    boolean toggle(boolean desired);

    void onStateChanged(boolean state);
}
