/*
 * Checks a presented MAC against a stored reference while limiting attempts. load stores the
 * reference bytes and length, refills the try counter and clears the success flag. verifyMac
 * spends one try per call, compares lengths and bytes, and on a match sets the flag and refills
 * the counter. The flag stays set until the next verifyMac or reset, so clearIfDone can reset
 * state after a success.
 */
package app.codec;

public class MacVerifier implements VerifiableMac {
    private static final byte STATE_EMPTY = 0;
    private static final byte STATE_FULL = 1;
    private byte maxRetries;
    private byte limit;
    private byte[] buffer;
    private byte length;
    private boolean[] flags;
    private byte[] counter;

    /**
     * Both arguments must be positive; until load is called, the reference is maxMacSize bytes
     * long and its buffer holds the array's initial zeros.
     */
    public MacVerifier(byte maxRetries, byte maxMacSize) throws LengthException {
        if (maxRetries <= 0 || maxMacSize <= 0) LengthException.throwParam((short) 1);
        this.buffer = new byte[maxMacSize];
        this.length = maxMacSize;
        this.limit = maxMacSize;
        this.maxRetries = maxRetries;

        this.counter = new byte[1];
        resetCounter();

        this.flags = BufferFactory.createFlags((short) 1, (byte) 1);
        setFlag(false);
    }


    public boolean isDone() {
        return this.flags[0];
    }


    public void setFlag(boolean value) {
        this.flags[0] = value;
    }


    private void resetCounter() {
        ByteUtils.fillBytes(this.counter, (short) 0, (short) 1, this.maxRetries);
    }


    private void decrementCounter() {
        // Writes counter[0] minus one back; verifyMac calls this only when the counter is above
        // zero, so it never drops below zero.
        ByteUtils.fillBytes(this.counter, (short) 0, (short) 1, (byte) (this.counter[0] - 1));
    }


    @Override
    public byte getCounter() {
        return this.counter[0];
    }


    @Override
    public boolean verifyMac(byte[] macBuffer, short macOffset, byte macLength) throws ArrayIndexOutOfBoundsException, NullPointerException {
        // Example with maxRetries 3: three wrong calls leave the counter at 2, 1, then 0, and the
        // fourth finds 0 and fails without decrementing.
        boolean noTriesLeft = false;
        setFlag(false);
        if (getCounter() == 0) {
            noTriesLeft = true;
        } else {
            decrementCounter();
        }
        // For a positive length, a wrong length or exhausted tries fails before any byte
        // comparison, though a try has already been spent.
        if (macLength > 0 && (macLength != this.length || noTriesLeft)) {
            return false;
        }

        // Success needs equal bytes and the stored length; a match restores the full try count.
        if (ByteUtils.compareBytes(macBuffer, macOffset, this.buffer, (short) 0, (short) macLength) == 0 && macLength == this.length) {
            setFlag(true);
            resetCounter();
            return true;
        }
        return false;
    }


    @Override
    public boolean isFinished() {
        return isDone();
    }


    @Override
    public void clearIfDone() {
        if (isFinished()) reset();
    }


    public void load(byte[] dataBlock, short startOffset, byte macLength) throws LengthException {
        // The new length may not exceed the constructor's maxMacSize, which is also the buffer's
        // size.
        if (macLength > this.limit) LengthException.throwParam((short) 1);
        ByteUtils.moveBytesChecked(dataBlock, startOffset, this.buffer, (short) 0, macLength);
        this.length = macLength;
        this.counter[0] = this.maxRetries;
        setFlag(false);
    }


    public void reset() {
        resetCounter();
        setFlag(false);
    }
}
