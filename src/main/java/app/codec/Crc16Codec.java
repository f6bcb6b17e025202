/*
 * Computes a 16-bit CRC over data given in one or more pieces, keeping the running value in a
 * two-byte buffer. init seeds that buffer with exactly two bytes. processBlock folds each piece
 * into it, and finalizeBlock folds in the last piece, writes the complemented CRC to the output
 * and clears the state.
 */
package app.codec;

public class Crc16Codec extends HashCodec {
    public static final byte BLOCK_SIZE = 2;

    /**
     * Holds the running CRC as a big-endian short between calls.
     */
    private byte[] buffer = BufferFactory.allocate((short)2, (byte)2);

    @Override
    public byte getAlgorithm() {
        return TYPE_ONE;
    }

    @Override
    public void init(byte[] data, short offset, short length) throws ApduException {
        // The seed must be exactly two bytes long; any other length raises a status error and
        // leaves the state unchanged.
        if (length != BLOCK_SIZE) {
            ApduException.throwStatus3((short) 1);
        }
        ByteUtils.moveBytes(data, offset, buffer, (short) 0, length);
    }

    @Override
    public short finalizeBlock(byte[] data, short offset, short length, byte[] output, short outputOffset) {
        processBlock(data, offset, length);
        // The result is the bitwise complement of the running value, so a raw CRC of 0x1D0F is
        // output as 0xE2F0.
        short crc = (short)~ByteUtils.readShort(buffer, (short)0);
        ByteUtils.writeShort(buffer, (short)0, crc);
        ByteUtils.moveBytesChecked(buffer, (short)0, output, outputOffset, BLOCK_SIZE);
        // Zeroing the state means a later computation needs a new init to set its own seed.
        ByteUtils.fillBytes(buffer, (short)0, BLOCK_SIZE, (byte)0);
        return BLOCK_SIZE;
    }

    @Override
    public void processBlock(byte[] data, short offset, short length) {
        computeCrc16(data, offset, length);
    }

    // CRC-16 with polynomial 0x1021, most significant bit first.
    public void computeCrc16(byte[] data, short offset, short length) {
        short crc = ByteUtils.readShort(buffer, (short)0);
        // The end bound is cast to short, so the offset and length must fit in a short range.
        for (short i = offset; i < (short)(offset + length); ++i)
        {
            short dataByte = (data[i]);
            // After the shift the data byte sits in the top eight bits; any sign-extended high
            // bits are shifted out by the cast back to short.
            dataByte <<= 8;
            for (short bitIndex = 0; bitIndex < 8; bitIndex++)
            {
                // Checks whether the top bit of the CRC and the top data bit differ; if they do,
                // the polynomial is XORed in after the shift.
                if ((short)((crc ^ dataByte) & 0x8000) != 0)
                    crc = (short)((crc << 1) ^ 0x1021);
                else
                    crc <<= 1;
                dataByte <<= 1;
            }
        }
        ByteUtils.writeShort(buffer, (short)0, crc);
    }
}
