package app.codec;

/** The install entry of an applet: called with its install parameters (AID length, AID, control info, applet data). */
public interface ApduCallback {
    void onData(byte[] buffer, Short offset, Byte length);
}
