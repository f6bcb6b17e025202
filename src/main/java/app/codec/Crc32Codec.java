/*
 * Computes a 4-byte CRC over data fed in blocks. processBlock folds bytes into the register.
 * finalizeBlock folds in the last block, writes out the complemented register and resets it, so
 * one instance can checksum successive messages.
 */
package app.codec;

/**
 * CRC-32 of ISO 3309 (reflected polynomial 0xEDB88320, register preset to all ones, result
 * complemented). init presets the register with 4 given bytes instead.
 */
public class Crc32Codec extends HashCodec {
    public static final byte BLOCK_SIZE = 4;

    private int register = 0xFFFFFFFF;

    @Override
    public byte getAlgorithm() {
        return TYPE_TWO;
    }

    @Override
    public void init(byte[] data, short offset, short length) throws CryptoStatusException {
        // Any length other than 4 fails with status 1.
        if (length != BLOCK_SIZE) {
            CryptoStatusException.throwStatus3((short) 1);
        }
        // The first two bytes form the high half. Masking the second short with 0xFFFF keeps its
        // sign bits out of that half: for example, 0xFF80 read as the short -128 would otherwise
        // set all of the upper 16 bits.
        register = (ByteUtils.readShort(data, offset) << 16) | (ByteUtils.readShort(data, (short) (offset + 2)) & 0xFFFF);
    }

    @Override
    public short finalizeBlock(byte[] data, short offset, short length, byte[] output, short outputOffset) {
        processBlock(data, offset, length);
        int crc = ~register;
        register = 0xFFFFFFFF;
        ByteUtils.writeShort(output, outputOffset, (short) (crc >>> 16));
        ByteUtils.writeShort(output, (short) (outputOffset + 2), (short) crc);
        return BLOCK_SIZE;
    }

    @Override
    public void processBlock(byte[] data, short offset, short length) {
        int crc = register;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
            }
        }
        register = crc;
    }
}
