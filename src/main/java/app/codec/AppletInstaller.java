package app.codec;

import stubs.applet.StubApplet;

/**
 * Install entry of the applet. The applet itself is a device: here the stand-in in stubs/applet is installed.
 * Reads the install parameters [AID length][AID][control length][control][data length][data] and registers
 * the new applet under the AID on the channel that is installing it.
 */
public final class AppletInstaller {
    private AppletInstaller() {
    }

    public static void install(byte[] buffer, short offset, byte length) {
        int aidLength = buffer[offset];
        int control = offset + 1 + aidLength;
        int dataLengthAt = control + 1 + buffer[control];
        if (aidLength < 5 || dataLengthAt >= offset + length) {
            throw new IllegalArgumentException("bad install parameters");
        }
        int dataLength = buffer[dataLengthAt] & 0xFF;
        if (dataLengthAt + 1 + dataLength > offset + length) {
            throw new IllegalArgumentException("install data past the end");
        }
        byte[] data = java.util.Arrays.copyOfRange(buffer, dataLengthAt + 1, dataLengthAt + 1 + dataLength);
        DefaultSecureChannel.registerApplet(buffer, (short) (offset + 1), (byte) aidLength, new StubApplet(data));
    }
}
