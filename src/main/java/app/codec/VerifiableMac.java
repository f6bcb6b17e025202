package app.codec;

/** A stored MAC value checked against presented ones, with a counter of tries left. */
public interface VerifiableMac {
    byte getCounter();

    boolean verifyMac(byte[] mac, short offset, byte length);

    boolean isFinished();

    void clearIfDone();
}
