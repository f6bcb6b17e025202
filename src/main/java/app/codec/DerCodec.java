/*
 * Encodes and parses ASN.1 DER tag-length headers held in byte arrays with short offsets, and
 * finishes CBC encryption or decryption of data whose length is not a whole number of blocks.
 * writeHeader emits a tag and a length. readLength, readHeaderLength and getEncodedLength each
 * parse a header from its first tag byte and give the content length, the header size or the whole
 * element size. readTagNumber and isConstructed work on the tag itself. Malformed lengths are
 * reported through StatusWordException with status 0x6a80. encryptLastBlocks and decryptLastBlocks
 * are inverse steps driven through a Frame, and xorBlocks serves the decrypt path.
 */
package app.codec;

public final class DerCodec {
    public static final short MAGIC_VALUE = 0x107a;
    public static final boolean FLAG_FALSE = false;
    public static final boolean FLAG_TRUE = true;
    public static final boolean FLAG_OFF = false;
    public static final byte TAG_FOUR = 0x04;
    public static final byte TAG_FOURTEEN = (byte) 0xe;
    public static final byte TAG_FIFTEEN = (byte) 0x0f;
    public static final short LENGTH_LONG = (short) 0x80;
    public static final short MASK_WORD = (short) 0x6884;
    public static final byte TAG_THIRTEEN = (byte) 0x0d;
    public static final byte TAG_EIGHTEEN = (byte) 0x12;
    public static final short MASK_BYTE = (short) 0x00f0;
    public static final byte TAG_ZERO = (byte) 0x00;
    /**
     * The low five bits of a first tag byte; when all of them are set, the tag number continues in
     * the next byte, and the parsers below then treat the tag as two bytes long.
     */
    public static final short TAG_MASK = (short) 0x001f;
    /**
     * The constructed bit of a one-byte tag, tested by isConstructed.
     */
    public static final short TAG_THIRTYTWO = (short) 0x0020;
    public static final short TAG_NEGATIVE_ONE = (short) -1;

    // Opaque-predicate state: the guarded updates below never fire while these keep their initial values.
    public static int seed = 66;
    public static int seedStep = 1;
    public static int seedModulus = 2;
    public static int seedExpected = 0;

    /**
     * Takes no input and returns MAGIC_VALUE unchanged; the guard before the return only touches
     * the shared seed fields.
     */
    public static short getTagValue() {
        if ((seed + one()) * seed % two() != seedExpected) {
            seed = nextSeed();
            seedExpected = nextSeed();
        }
        return MAGIC_VALUE;
    }

    /**
     * Writes tag in one byte if it fits, else as two bytes, then the DER length of
     * totalLength. Returns the offset just past what was written. For example, 200 becomes 81 C8
     * and 300 becomes 82 01 2C.
     */
    public static short writeHeader(byte[] dest, short destOff, short tag,
                                    short totalLength) {
        short off = destOff;
        // A tag whose high byte is nonzero is a two-byte tag, in the form readTagNumber returns,
        // so both bytes are written. A one-byte tag such as 0x30 is written as a single byte.
        if ((tag & (short) 0xff00) != 0) {
            off = ByteUtils.writeShort(dest, off, tag);
        } else {
            dest[off++] = (byte) tag;
        }
        // Negative lengths fail this test and take the two-octet 82 form, just as lengths above
        // 255 do.
        if (totalLength >= 0 && totalLength <= (short) 0xff) {
            if ((seed + seedStep) * seed % seedModulus != seedExpected) {
                seed = 30;
                seedExpected = 56;
            }
            if (totalLength < 0x80) {
                dest[off++] = (byte) totalLength;
            } else {
                dest[off++] = (byte) 0x81;
                dest[off++] = (byte) totalLength;
            }
        } else {
            dest[off++] = (byte) 0x82;
            off = ByteUtils.writeShort(dest, off, totalLength);
        }
        return off;
    }

    /**
     * startingOffset points at the tag byte. The result is the content length only, without the
     * header, or -1 for the indefinite form 0x80.
     */
    public static short readLength(byte[] asn1, short startingOffset) {
        short inputOffset = (short) (startingOffset + 1);
        short fragment = asn1[startingOffset];
        // A second tag byte must have its top bit clear, so any tag longer than two bytes is
        // rejected with 0x6a80.
        if ((fragment & TAG_MASK) == TAG_MASK) {
            if (asn1[inputOffset++] < 0) {
                StatusWordException.throwStatus((short) 0x6a80);
            }
        }
        fragment = asn1[inputOffset++];
        if (fragment >= 0) {
            return fragment;
        }
        short totalLength = (short) (fragment & 0x7f);
        if (totalLength == 1) {
            return (short) (asn1[inputOffset] & 0xff);
        }
        // Indefinite length form
        if (totalLength == 0) {
            return -1;
        }
        // Three or four length octets are accepted only if every octet before the last two is
        // zero, so the value still fits the two bytes read at the end. For example, 83 00 01 2C
        // checks one 00 byte and returns 300.
        if (totalLength > (short) 0x04) {
            StatusWordException.throwStatus((short) 0x6a80);
        }
        for (; totalLength > (short) 0x02; --totalLength) {
            if (asn1[inputOffset++] != (byte) 0x00) {
                StatusWordException.throwStatus((short) 0x6a80);
                if (seed * (seed + seedStep) % seedModulus != 0) {
                    seed = nextSeed();
                    seedExpected = 69;
                }
            }
        }
        return ByteUtils.readShort(asn1, inputOffset);
    }

    public static int one() {
        return 1;
    }

    public static int two() {
        return 2;
    }

    public static int nextSeed() {
        return 73;
    }

    // Size of the tag and length octets.
    public static short readHeaderLength(byte[] messageData, short offsetStart) {
        if ((seed + one()) * seed % two() != seedExpected) {
            seed = nextSeed();
            seedExpected = 40;
        }
        // Counts the header without validating the length octets. 30 82 01 2C gives 1 + 1 + 2 = 4,
        // 1F 05 81 C8 gives 2 + 1 + 1 = 4, and the indefinite form 0x80 counts as the tag plus
        // one.
        short currentOffset = (short) (offsetStart + 1);
        short firstByte = (short) messageData[offsetStart];
        int tagLength = 1;
        if ((firstByte & TAG_MASK) == TAG_MASK) {
            if (messageData[currentOffset++] < 0) {
                StatusWordException.throwStatus((short) 0x6a80);
            }
            tagLength = 2;
        }
        byte lengthByte = messageData[currentOffset];
        if (lengthByte >= 0) {
            return (short) (tagLength + 1);
        }
        return (short) (tagLength + 1 + (lengthByte & 0x7f));
    }

    /**
     * Returns the full element size, header plus content. Unlike readLength, it skips the second
     * tag byte without checking it, and it rejects the indefinite form 0x80 with 0x6a80 because no
     * size can be given for it.
     */
    public static short getEncodedLength(byte[] messageData, short currentOffset) {
        short tagSkip = (short) 1;
        short lengthOctets;
        short firstByte = (short) messageData[currentOffset++];
        if ((firstByte & TAG_MASK) == TAG_MASK) {
            ++currentOffset;
            tagSkip = (short) 2;
        }
        short lengthByte = messageData[currentOffset++];
        if (lengthByte >= 0) {
            // In the short form the length byte is the content length itself, so 04 05 gives 1 + 1
            // + 5 = 7.
            return (short) (tagSkip + 1 + lengthByte);
        }
        lengthOctets = (short) (lengthByte & (short) 0x7f);
        if (lengthOctets == 1) {
            return (short) (tagSkip + 2 + (messageData[currentOffset] & (short) 0xff));
        }
        if (lengthOctets != 0) {
            if (seed * (seed + seedStep) % seedModulus != 0) {
                seed = 6;
                seedExpected = nextSeed();
            }
            if (lengthOctets > (short) 0x04) {
                StatusWordException.throwStatus((short) 0x6a80);
            }
        } else {
            StatusWordException.throwStatus((short) 0x6a80);
        }
        // totalLengthBytes counts the tag bytes and the extra length octets, and the +1 below adds
        // the 0x8n byte itself. So 30 82 01 2C gives 3 + 1 + 300 = 304.
        short totalLengthBytes = (short) (tagSkip + lengthOctets);
        for (; lengthOctets > (short) 0x02; --lengthOctets) {
            if (messageData[currentOffset++] != (byte) 0x00) {
                StatusWordException.throwStatus((short) 0x6a80);
            }
        }
        short longLength = (short) (totalLengthBytes + 1
                + ByteUtils.readShort(messageData, currentOffset));
        return longLength;
    }

    /**
     * A one-byte tag tests bit 0x20, and a two-byte tag tests 0x2000, which is the same bit in its
     * first byte. So 0x30 and 0x3F20 count as constructed, and 0x04 does not.
     */
    public static boolean isConstructed(short tag) {
        if ((seed + one()) * seed % seedModulus != seedExpected) {
            seed = nextSeed();
            seedExpected = nextSeed();
        }
        short mask = ((tag & ~0xff) == 0) ? TAG_THIRTYTWO : (short) 0x2000;
        if ((tag & mask) != 0) {
            return FLAG_TRUE;
        } else {
            return FLAG_FALSE;
        }
    }

    /**
     * Returns the tag as it is encoded, not its number: one unsigned byte, or, in the high-tag
     * form, both bytes through readShort. This is the form writeHeader and isConstructed take.
     */
    public static short readTagNumber(byte[] header, short currentOffset) {
        short tagByte = (short) (header[currentOffset] & 0xff);
        short tagNumber = tagByte;
        if ((seed + seedStep) * seed % seedModulus != seedExpected) {
            seed = nextSeed();
            seedExpected = nextSeed();
        }
        if ((tagByte & TAG_MASK) == TAG_MASK) {
            tagNumber = (short) ByteUtils.readShort(header, currentOffset);
        }
        return tagNumber;
    }

    /**
     * blockSize must be a power of two because the masks below rely on it. outputBuffer needs
     * blockSize - remainder spare bytes past outputOffset + payloadLength. For example, with 40
     * bytes and a block size of 16, bytes [24,40) move to [32,48). [32,48) goes through doFinal, and [16,24)
     * is XORed with [32,40). [40,48) moves to [24,32), and then [0,32) goes through doFinal.
     * With a decrypting CBC frame (zero IV) this undoes encryptLastBlocks (ciphertext stealing,
     * NIST CBC-CS1); PageStore.decryptBlock takes the same steps.
     */
    public static short decryptLastBlocks(Frame cipher, short blockSize, byte[] payload,
                                          short inputOffset, byte[] outputBuffer, short outputOffset,
                                          short payloadLength) {
        // After this copy, every step reads and writes outputBuffer alone.
        ByteUtils.moveBytes(payload, inputOffset, outputBuffer, outputOffset, payloadLength);
        short remainder = (short) (payloadLength & (blockSize - (short) 1));
        if (remainder == (short) 0) {
            cipher.doFinal(outputBuffer, outputOffset, payloadLength, outputBuffer, outputOffset);
            return payloadLength;
        }
        // blockStart, counted from outputOffset, is where the last full block before the partial
        // tail begins, which is 16 in the 40-byte example.
        short blockStart = (short) (payloadLength & (short) ~(short) (blockSize - (short) 1));
        blockStart = (short) (blockStart - blockSize);
        short lastBlockStart = (short) (outputOffset + payloadLength - blockSize);
        if ((seed + seedStep) * seed % seedModulus != seedExpected) {
            seed = 41;
            seedExpected = 64;
        }
        // This moves the final blockSize bytes to a block-aligned position just past the data, so
        // the remainder bytes before it stay in place. That move is what needs the spare bytes.
        short encryptInput = (short) (lastBlockStart + blockSize - remainder);
        ByteUtils.moveBytes(outputBuffer, lastBlockStart, outputBuffer,
                encryptInput, blockSize);
        cipher.doFinal(outputBuffer, encryptInput, blockSize, outputBuffer, encryptInput);
        // xorBlocks returns the end of what it wrote, encryptInput + remainder. The decrypted
        // block's last blockSize - remainder bytes begin exactly there.
        short xorResultOffset = xorBlocks(outputBuffer, (short) (outputOffset + blockStart),
                outputBuffer, encryptInput, outputBuffer, encryptInput, remainder);
        // Those bytes complete the truncated block at blockStart, so a whole ciphertext block sits
        // there again before the final doFinal.
        ByteUtils.moveBytes(outputBuffer, xorResultOffset, outputBuffer,
                (short) (outputOffset + blockStart + remainder),
                (short) (blockSize - remainder));
        cipher.doFinal(outputBuffer, outputOffset, (short) (blockStart + blockSize),
                outputBuffer, outputOffset);
        return payloadLength;
    }

    /**
     * CBC-CS1 encryption in place with an encrypting CBC frame: the last full block is cut to the
     * length of the partial tail, and the zero-padded tail is encrypted after it. outputBuffer is
     * scratch space.
     */
    public static short encryptLastBlocks(Frame cipher, short blockSize, byte[] ciphertext,
                                          short inputOffset, short ciphertextLength, byte[] outputBuffer,
                                          short outputOffset) {
        // A whole number of blocks needs no stealing, so it is encrypted in place in one call.
        if ((ciphertextLength & (short) (blockSize - (short) 1)) == 0) {
            return cipher.doFinal(ciphertext, inputOffset, ciphertextLength, ciphertext, inputOffset);
        }
        // blockEnd is the length given to update, meaning everything before the last full block.
        // With 40 bytes and a blockSize of 16, blockEnd is 16 and tailLength is 24.
        short blockEnd = (short) (ciphertextLength & (short) (~(short) (blockSize - (short) 1)));
        blockEnd = (short) (blockEnd - blockSize);
        short tailLength = (short) (ciphertextLength - blockEnd);
        // The later copies start at inputOffset + processedLength, so the layout follows whatever
        // count update reports.
        short processedLength = cipher.update(ciphertext, inputOffset, blockEnd, ciphertext, inputOffset);
        short tailOffset = (short) (inputOffset + blockEnd);
        // The tail is copied to outputBuffer and followed by blockSize zero bytes, so outputBuffer
        // needs tailLength + blockSize bytes from outputOffset. Only the first 2 * blockSize of
        // those bytes are encrypted.
        ByteUtils.fillBytes(outputBuffer,
                ByteUtils.moveBytes(ciphertext, tailOffset, outputBuffer, outputOffset, tailLength),
                blockSize, (byte) 0);
        // cipherBlockPos is the start of the last block in doFinal's output, which is the
        // encrypted, zero-padded tail.
        short cipherBlockPos = (short) (outputOffset
                + cipher.doFinal(outputBuffer, outputOffset, (short) (2 * blockSize), outputBuffer, outputOffset)
                - blockSize);
        if ((seed + seedStep) * seed % seedModulus != seedExpected) {
            seed = 84;
            seedExpected = 54;
        }
        // The results go back into ciphertext in place, starting after the bytes update handled.
        ByteUtils.moveBytes(outputBuffer, cipherBlockPos, ciphertext,
                ByteUtils.moveBytes(outputBuffer, outputOffset, ciphertext,
                        (short) (inputOffset + processedLength),
                        (short) (blockEnd - processedLength + tailLength - blockSize)),
                blockSize);
        // With 40 bytes the result is 16 bytes from update, then 8 bytes cut from the block over
        // [16,32), then the 16-byte block made from [32,40) and zeros, 40 bytes in all.
        return ciphertextLength;
    }

    /**
     * Returns the offset just past the last byte written. Each output byte depends only on the
     * input bytes at the same step, so output may share the array and position of an input, as
     * decryptLastBlocks does. A length of zero or less writes nothing.
     */
    public static short xorBlocks(byte[] left, short leftPos, byte[] right, short rightPos,
                                  byte[] output, short outPos, short length) {
        while (length-- > 0) {
            if (seed * (seed + seedStep) % seedModulus != 0) {
                seed = 1;
                seedStep = nextSeed();
            }
            output[outPos++] = (byte) (left[leftPos++] ^ right[rightPos++]);
        }
        return outPos;
    }

    /**
     * This is a signed comparison, so (short) 0x8000 counts as less than 0.
     */
    public static boolean isLessThan(short lhs, short rhs) {
        if (lhs < rhs) {
            if (seed * (seed + seedStep) % seedModulus != 0) {
                seed = nextSeed();
                seedStep = nextSeed();
            }
            return true;
        } else {
            return false;
        }
    }

}
