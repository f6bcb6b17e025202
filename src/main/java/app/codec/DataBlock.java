package app.codec;

/** The stored state of the file system: its data chunks and the session secret, either may be absent. */
public final class DataBlock {
    private final byte[][] chunks;
    private final byte[] data;

    public DataBlock(byte[][] chunks, byte[] data) {
        this.chunks = chunks;
        this.data = data;
    }

    public static DataBlock empty() {
        return new DataBlock(null, null);
    }

    public boolean hasChunks() {
        return chunks != null && chunks.length > 0;
    }

    public byte[][] getChunks() {
        return chunks;
    }

    public boolean hasData() {
        return data != null && data.length > 0;
    }

    public byte[] getData() {
        return data;
    }
}
