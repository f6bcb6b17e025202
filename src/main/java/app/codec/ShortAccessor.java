package app.codec;

/*
 * Reads and writes short values in byte arrays.
 */
public interface ShortAccessor extends BufferAccessor {

    /*
     * Read a single short from the given array.
     *
     * @param dest The array to read from.
     * @param offset The offset to read at.
     *
     * @return A single short
     */
    public short readShort(byte[] dest, short offset)
            throws StatusException;

    /*
     * Write a single short to the given array.
     *
     * @param dest The array to write to.
     * @param offset The offset to write at.
     * @param src The value to write.
     */
    public void writeShort(byte[] dest, short offset, short src)
            throws StatusException;

    /*
     * Read a single short from the given array.
     *
     * @param dest The array to read from.
     * @param destOffset The offset to read at.
     *
     * @return A single short
     */
    public short readShortAt(byte[] dest, short destOffset)
            throws StatusException;

    /*
     * Write a single short to the given array.
     *
     * @param dest The array to write to.
     * @param offset The offset to write at.
     * @param value The value to write.
     */
    public void writeShortAt(byte[] dest, short offset, short value)
            throws StatusException;

}
