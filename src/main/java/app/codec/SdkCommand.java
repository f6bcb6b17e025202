package app.codec;

/** A unit of library work run on the command thread; its result is activated on the main executor. */
public interface SdkCommand {
    Lifecycle execute();
}
