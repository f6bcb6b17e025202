package app.codec;

/** Access to values stored in byte arrays; ShortAccessor adds the 16-bit reads and writes. */
public interface BufferAccessor {
}
