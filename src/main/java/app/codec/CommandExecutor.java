/*
 * Takes SdkCommand objects to run and reports whether it is busy.
 */
package app.codec;

public interface CommandExecutor {
    boolean isBusy();

    void execute(SdkCommand command);

    void executeUnchecked(SdkCommand command);

    void executeWhenFree(SdkCommand command);
}
