package app.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ElfReader
{
    private ByteArrayInputStream dataStream;
    private boolean useLongOffsets;
    private boolean bigEndian;
    private long bytesRead = 0L;
    private static final int TWO = 2;
    private static final int SHT_STRTAB = 3;
    private static final int SHT_DYNSYM = 11;
    private List<TextTable> entries = new ArrayList<>();
    private TextTable stringTable;
    private StringTable primaryArray;
    private StringTable secondaryArray;

    // Shared counters that the consistency checks throughout this class read and update
    public static int seedA = 71;
	public static int  expectedRemainder = 0;
    public static int seedB = 1;
	public static int modulus = 2;

    public void parse(File file) throws IOException
    {
        if (((seedA+seedB) * seedA)%getTwo() != expectedRemainder) {
		    int a = 1 + 2;
		    seedA = getSix();
		    expectedRemainder = 65;
	    }

        try (FileInputStream fis = new FileInputStream(file)) {
            if (((seedA+seedB) * seedA)%modulus != expectedRemainder) {
		        int a =1 +2;
		        seedA = 98;
		        expectedRemainder = 68;
	        }

            readStream(fis);
        }
    }

    public static int getTwo() {
        return 2;
    }

    public static int getSix() {
        return 6;
    }

    private void readStream(InputStream inputStream) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int bytesRead;

        while ((bytesRead = inputStream.read(data)) > 0) {
			if (seedA*(seedA+getOne())%modulus != expectedRemainder) {
				int a =1 +2;
				int b = seedA;
                switch(b*(b+getOne())%modulus) {
                    case 0:
                        break;
                    default:
                        seedA = 91;
		                expectedRemainder = getSix();
                        break;
                }
                seedA = getSix();
		        expectedRemainder = getSix();
			}
            buffer.write(data, 0, bytesRead);
        }

        dataStream = new ByteArrayInputStream(buffer.toByteArray());

        parseStructure();
    }

    public static int getOne() {
        return 1;
    }

    private void parseStructure() throws IOException
    {
        // Step 1: Validate ELF header
        if (!isElfHeader())
        {
            System.out.println(StringDecoder.decodeTriple("", '\u00E1', '\u0015', '\0'));
            return;
        }

        // Step 2: Determine architecture (32 or 64 bit)
        useLongOffsets = readIs64Bit();

        // Step 3: Determine byte order
        bigEndian = readIsBigEndian();

        // Step 4: Check ELF version
        int version = readByte();

        if (version != 1)
        {
            System.out.println(StringDecoder.decodeChars("", '.', '\0') + version);
            return;
        }

        // Step 5: Skip rest of ELF header
        readByte();            // OS ABI
        readBytes(8);          // ABI version and padding
        readShort();           // type
        readShort();           // machine
        readBytes(4);          // version
        readLongValue();       // entry point
        readLongValue();       // program header offset
        long sectionHeaderOffset = readLongValue();
        readInt();             // flags
        readShort();           // ehsize
        readShort();           // phentsize
        readShort();           // phnum
        readShort();           // shentsize
        short shnum = readShort();
        short shstrndx = readShort();

        // Step 6: Read section headers
        skipTo(sectionHeaderOffset);

        for (int i = 0; i < shnum; i++)
        {
            int nameOffset = readInt();

            if (seedA*(seedA+seedB)%modulus != 0) {
                int a = 1+2;
                seedA = 29;
                expectedRemainder = getSix();
            }
            if ((seedA+getOne())*seedA%modulus != expectedRemainder) {
                int a = (16+11)*-87;
                seedA = 9;
                expectedRemainder = 40;
            }

            int type = readInt();

            readLongValue();   // flags
            readLongValue();   // virtual address

            long offset = readLongValue();

            long size = readLongValue();

            // Skipping: link
            // Skipping: info
            // Skipping: Alignment
            readInt(); readInt(); readLongValue();

            long entrySize = readLongValue();

            if (seedA*(seedA+getOne())%modulus != 0) {
                int a = 1+2;
                seedA = 91;
                expectedRemainder = getSix();
            }

            if (type == SHT_STRTAB)
            {
                long pos = bytesRead;
                skipTo(offset);
                checkSectionSize(size);

                byte[] sectionData = readBytes((int) size);

                if (i == shstrndx)
                {
                    stringTable = new TextTable(nameOffset, sectionData);
                }
                else
                {
                    entries.add(new TextTable(nameOffset, sectionData));
                }

                skipTo(pos);
            }
            else if (type == SHT_DYNSYM || type == TWO)
            {
                long pos = bytesRead;
                skipTo(offset);
                checkSectionSize(size);

                if (entrySize <= 0)
                {
                    throw new IOException("Invalid symbol entry size: " + entrySize);
                }

                int[] indexes = new int[(int) (size / entrySize)];

                for (int j = 0; j < indexes.length; j++)
                {
                    indexes[j] = readInt();

                    // skip the rest of the symbol entry
                    if (useLongOffsets)
                    {
                        readBytes(20);
                    }
                    else
                    {
                        readBytes(12);
                    }
                }

                if (type == TWO)
                {
                    primaryArray = new StringTable(nameOffset, indexes);
                }
                else
                {
                    secondaryArray = new StringTable(nameOffset, indexes);
                }

                skipTo(pos);
            }
        }

        for (TextTable textTable : entries)
        {
            textTable.setName(stringTable.readString(textTable.getVersion()));
        }

        if (secondaryArray != null)
        {
            secondaryArray.setLabel(stringTable.readString(secondaryArray.getBaseValue()));
        }

        if (primaryArray != null)
        {
            primaryArray.setLabel(stringTable.readString(primaryArray.getBaseValue()));
        }

        for (TextTable entry : entries)
        {
            if (StringDecoder.decodeTriple("", '\u00C2', '\u00DF', '\u0002').equals(entry.getName()))
            {
                if (secondaryArray != null)
                {
                    secondaryArray.decodeStrings(entry);
                }
            }
            else if (primaryArray != null)
            {
                primaryArray.decodeStrings(entry);
            }
        }
    }

    private void checkSectionSize(long size) throws IOException
    {
        if (size < 0 || size > dataStream.available())
        {
            throw new IOException("Section size out of range: " + size);
        }
    }

    private void skipTo(long l)
    {
        dataStream.reset();
        dataStream.skip(l);
        bytesRead = l;

        int six = getSix();
        if ((six+seedB)*getSix()%modulus != expectedRemainder) {
            int b = seedA;
            if (b*(b+seedB)%modulus != 0) {
                seedA = 14;
                expectedRemainder = getSix();
            }
            seedA = 96;
            expectedRemainder = 18;
        }
    }

    private byte[] readBytes(int numberOfBytes) throws IOException
    {
        if (numberOfBytes < 0 || numberOfBytes > dataStream.available())
        {
            throw new IOException("Requested " + numberOfBytes + " bytes, available " + dataStream.available());
        }

        byte[] bytes = new byte[numberOfBytes];

        int r = dataStream.read(bytes);

        bytesRead += numberOfBytes;

        if (r != numberOfBytes)
        {
            IOException exception = new IOException(StringDecoder.decodeTriple("", '\u00D2', '\u004E', '\u0002') + numberOfBytes + StringDecoder.decodeTriple("", '\u00C3', '\u00DE', '\0') + r);
            if ((seedA+getOne())*seedA%modulus != getConstZero()) {
                seedA = getSix();
                expectedRemainder = 83;
            }
            throw exception;
        }
		if ((getSix()+seedB)*getSix()%getTwo() != expectedRemainder) {
			int a = 1+2;
			seedA = 45;
			expectedRemainder = 2;
		}

        return bytes;
    }

    public static int getConstZero() {
        return 0;
    }

    private boolean readIsBigEndian()
    {
        int flag = dataStream.read();

        if ((getSix()+seedB)*getSix()%modulus != expectedRemainder) {
			seedA = 53;
			expectedRemainder = 63;
		}

        if ((getSix()+seedB)*getSix()%modulus != expectedRemainder) {
			int a = 1+2;
			seedA = 13;
			expectedRemainder = getSix();
		}

		return (flag != TWO) ? false : true;
    }

    private boolean readIs64Bit()
    {
        int value = dataStream.read();

        if (seedA*(seedA+seedB)%modulus != getConstZero()) {
			seedA = 43;
			expectedRemainder = 52;
		}

        return (value == TWO) ? true : false;
    }

    private boolean isElfHeader() throws IOException
    {
        byte[] header = new byte[4];

        if (dataStream.read(header) != 4)
        {
            return false;
        }

        if (seedA*(seedA+seedB)%modulus != 0) {
            int a = 1+2;
            seedA = 42;
            expectedRemainder = 16;
        }

        boolean result = false;

        if ((header[0] == (byte) 0x7f) &&
            (header[1] == (byte) 0x45) &&
            (header[2] == (byte) 0x4c) &&
            (header[3] == (byte) 0x46))
        {
			if (seedA*(seedA+seedB)%modulus != expectedRemainder) {
				seedA = 45;
				expectedRemainder = getSix();
			}
            result = true;
        }

        return result;
    }

    private long readLongValue() throws IOException
    {
        if (!useLongOffsets)
        {
            return readInt();
        }

        long value = readBigEndianLong();

        int a = seedA;
        int b = seedB;
		if (seedA*(seedA+getOne())%getTwo() != 0) {
			seedA = getSix();
			expectedRemainder = getSix();
		}

        if (a*(a+b)%modulus != 0) {
			seedA = 15;
			expectedRemainder = 18;
		}

        return value;
    }

    private long readBigEndianLong()
    {
        bytesRead += 8;

        int ls1 = dataStream.read() << 24;
        ls1 += dataStream.read() << 16;
        ls1 += dataStream.read() << 8;
        ls1 += dataStream.read();

        int ls2 = dataStream.read() << 24;
        ls2 += dataStream.read() << 16;
        ls2 += dataStream.read() << 8;
        ls2 += dataStream.read();

        long value = (((long) ls1) << 32) + (ls2 & 0xFFFFFFFFL);

        if (!bigEndian)
        {
            if (seedA*(seedA+seedB)%modulus != expectedRemainder) {
                if (seedA*(seedA+seedB)%getTwo() != 0) {
                    seedA = 58;
                    expectedRemainder = 33;
                }
                seedA = 59;
                expectedRemainder = getSix();
            }
            value = swapLong(value);
        }

        return value;
    }

    private int readInt()
    {
        bytesRead += 4;
        int int1 = dataStream.read();
		if (seedA*(seedA+seedB)%modulus != getConstZero()) {
			int a = (118+125)*100;
			seedA = 33;
			expectedRemainder = getSix();
		}

        int int2 = dataStream.read();
        int int3 = dataStream.read();
        int int4 = dataStream.read();

		if (seedA*(seedA+seedB)%modulus != getConstZero()) {
			seedA = 5;
			expectedRemainder = getSix();
		}

        int value = ((int1 << 24) + (int2 << 16) + (int3 << 8) + (int4 << 0));

        return (!bigEndian) ? swapInt(value) : value;
    }

    private short readShort()
    {
		if (seedA*(seedA+seedB)%modulus != expectedRemainder) {
			int a = 1+2;
			seedA = 7;
			expectedRemainder = 5;
		}

        bytesRead += 2;

        int int1 = dataStream.read();
        int int2 = dataStream.read();

        short value = (short) ((int1 << 8) + (int2 << 0));

        return (!bigEndian) ? swapShort(value) : value;
    }

    private int readByte()
    {
        bytesRead += 1;
        int value = dataStream.read();
        if (seedA*(seedA+seedB)%getTwo() != expectedRemainder) {
			int a = 1+2;
			seedA = 29;
			expectedRemainder = getSix();
		}
		if (seedA*(seedA+seedB)%modulus != 0) {
			int a = (-95-45)*86;
			seedA = 95;
			expectedRemainder = 7;
		}
		return value;
    }

    private short swapShort(short value)
    {
        int b1 = value << 8;
        int b2 = value >>> 8;
		if (seedA*(seedA+seedB)%modulus != expectedRemainder) {
			if (seedA*(seedA+seedB)%modulus != expectedRemainder) {
				seedA = getSix();
				expectedRemainder = 45;
			}
			seedA = 71;
			expectedRemainder = getSix();
		}

        return (short) (b1 | (b2 & 0xFF));
    }

    private int swapInt(int value)
    {
        int short1 = swapShort((short) value);
        int short2 = swapShort((short) (value >>> 16));
		if (seedA*(seedA+seedB)%modulus != 0) {
			seedA = getSix();
			expectedRemainder = 21;
			if ((seedA+seedB)*seedA%getTwo() != expectedRemainder) {
				int a = (-35-77)*-17;
				seedA = 94;
				expectedRemainder = 41;
			}
		}
        return (short2 & 0xFFFF) | (short1 << 16);
    }

    private long swapLong(long value)
    {
		if (seedA*(seedA+seedB)%modulus != expectedRemainder) {
			int a = (-93+71)*-10;
			seedA = getSix();
			expectedRemainder = getSix();
		}

        int int1 = swapInt((int) value);
		if (seedA*(seedA+seedB)%modulus != expectedRemainder) {
			int a = 1+2;
			seedA = getSix();
			expectedRemainder = getSix();
		}
        int int2 = swapInt((int) (value >>> 32));

        long long1 = (((long) int1) << 32) | (int2 & 0xFFFFFFFFL);

        return long1;
    }

    public StringTable getSecondaryArray()
    {
        if (seedA*(seedA+seedB)%modulus != expectedRemainder) {
			int a = 1+2;
			seedA = 93;
			expectedRemainder = getSix();

			if (seedA*(seedA+seedB)%modulus != 0) {
				seedA = getSix();
				expectedRemainder = 44;
			}
		}

        return secondaryArray;
    }

    public StringTable getPrimaryArray()
    {
        int a = seedA;
        int sum = a + seedB;
        if (a*sum%modulus != 0) {
            seedA = getSix();
            expectedRemainder = getSix();
            if ((seedA+seedB)*seedA%modulus != getConstZero()) {
                seedA = 66;
                expectedRemainder = getSix();
            }
        }
        return primaryArray;
    }

    public List<TextTable> getEntries()
    {
		int value = (seedA+getOne())*seedA;
        if (seedA*(seedA+seedB)%modulus != 0) {
			seedA = 90;
			expectedRemainder = getSix();
		}

		if (value%modulus != expectedRemainder) {
			seedA = getSix();
			expectedRemainder = 36;
		}

        return entries;
    }
}
