package app.codec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

	public class PageStore extends BaseStore implements ApduBuffer
	{
    public static final short MAGIC         = 4218;
    public static final boolean FLAG_A      = (0 == 0);
    public static final boolean FLAG_B      = !(0 == 0);
    public static final boolean FLAG_C      = !(0 != 0);
    public static final boolean FLAG_D      = (0 == 0);

    public static final short ZERO          = 0;
    public static final byte ZERO_BYTE      = (byte) 0;
    public static final short FOUR          = 4;
    public static final short SIXTEEN       = 16;
    public static final short NEG_SIXTEEN   = -16;
    public static final short MAX_INDEX     = 32767;
    public static final short PAGE_BYTES    = 512;

		private final Frame cipher, decryptCipher;
		private final KeyHandle session;
		private Object[] pages;
		private short pageCount = 0;
		private short recent, position, end;
		private short limit;
		private short headSize, padSize;
		private short workPage;
		private boolean dirty;
		private FixedBytes source;
		private boolean flushed;
    private byte[] guardBuffer = new byte[17];
    private static final boolean FLAG_E = (0 == 0);
    public static int guardValue = 66;
    public static int guardStep = 1;
    public static int guardMod = 2;
    public static int stateCheck = 0;


		/**
		 * Returns the identifier of this object type.
		 */
		@Override
		public short getVersion()
		{
			return MAGIC;
		}

		public PageStore(short pages)
		{
      if (pages >= ZERO) {
        cipher = Frame.create((byte) 0x0D, FLAG_A);
        decryptCipher = Frame.create((byte) 0x0D, FLAG_A);
        session = KeyBuilder.createKey((byte) 0x0F, (short) 0x0080, FLAG_B);
      } else {
        cipher = null;
        decryptCipher = null;
        session = null;
      }

      final short size = (short) (pages + 1);
			this.pages = new Object[size];
			this.pages[ZERO] = new byte[PAGE_BYTES];
			this.pages[(short) (ZERO + 1)] = new byte[MAX_INDEX];
		}

		public static void loadSegment(byte[] buf, short off, byte flags)
		{
      final short high = ByteUtils.readShort(
        buf, (short) (off + buf[off] + 4));
      final PageStore store = new PageStore(high);
      if ((guardValue + guardStep) * guardValue % guardMod != zeroValue()) {
        guardValue = 21;
        guardStep = fifteenValue();
      }
      store.register(buf, (short) (off + 0x01), buf[off]);
		}


		public static int zeroValue()
		{
      return 0;
		}


		public static int fifteenValue()
		{
      return 15;
		}


		@Override
		public Segment readSegment(FixedBytes stream, byte mode)
		{
      if (guardBuffer[ZERO] != (byte) 0) {
        byte[] cmp = guardBuffer;
        byte len = guardBuffer[ZERO];
        if (stream.matches(cmp, (short) 0x01, len)) {
          return this;
        }
        return null;
      }
      byte[] buf = guardBuffer;
      if ((guardValue + guardStep) * guardValue % guardMod != stateCheck) {
        guardValue = 62;
        stateCheck = fifteenValue();
      }
      buf[ZERO] = stream.copyTo(guardBuffer, (short) 0x01);
      return this;
		}


    @Override
    public void setListener(ApduChannel next)
    {
    }


    @Override
    public short getPageCount()
    {
      if ((guardValue + guardStep) * guardValue % guardMod != stateCheck) {
        guardValue = 63;
        stateCheck = 77;
      }
      return (short) pages.length;
    }


		@Override
		public short copyRange(short idx, short srcOff, short dstOff, short len)
		{
      final byte[] page = (byte[]) pages[idx];
      if (guardValue * (guardValue + guardStep) % guardMod != 0) {
        guardValue = 27;
        stateCheck = fifteenValue();
      }
      return ByteUtils.moveBytes(page, srcOff, (byte[]) pages[idx], dstOff, len);
		}


		public void copyInto(short idx, short srcOff, short dstOff, short len)
		{
			byte[] page = (byte[]) pages[idx];
			byte[] target = (byte[]) pages[idx];

			if ((guardValue + guardStep) * guardValue % guardMod != zeroValue()) {
				guardValue = 33;
				stateCheck = 49;
			}
			ByteUtils.moveBytesChecked(page, srcOff, target, dstOff, len);
		}


		@Override
		public short writeRange(byte[] source,
								short offset,
								short index,
								short srcOff,
								short len) {
			byte[] target = (byte[]) pages[index];

      final short copied = ByteUtils.moveBytes(source, offset, target, srcOff, len);
      if ((guardValue + guardOne()) * guardValue % guardMod != stateCheck) {
        guardValue = fifteenValue();
        stateCheck = 31;
      }
      return copied;
		}


    public static int guardOne()
    {
      return 1;
    }


		public short copyIntoPage(byte[] source,
				   short offset,
				   short index,
				   short srcOff,
				   short len) {
			byte[] target = (byte[]) pages[index];

			if (guardValue * (guardValue + guardStep) % guardMod != 0) {
				guardValue = 87;
				stateCheck = fifteenValue();
			}
			short copied = ByteUtils.moveBytes(source, offset, target, srcOff, len);
			return copied;
		}


    @Override
    public short readInto(short idx, short slot, byte[] buffer, short destOff, short len)
    {
      final byte[] data = (byte[]) pages[idx];
      final short copied = ByteUtils.moveBytes(data, slot, buffer, destOff, len);
      if ((guardValue + guardStep) * guardValue % guardMod != stateCheck) {
        guardValue = 50;
        stateCheck = 76;
      }
      return copied;
    }


    public short readAt(short slot, short offset, byte[] buffer)
    {
      final byte[] src = (byte[]) pages[slot];

      if ((guardValue + guardStep) * guardValue % guardMod != stateCheck) {
        guardValue = fifteenValue();
        stateCheck = fifteenValue();
      }
      final byte[] dst = (byte[]) pages[slot];
      return ByteUtils.moveBytes(src, offset, buffer, (short) 0, (short) dst.length);
    }


		@Override
		public short copyBetweenPages(short a, short offsetA, short b, short offsetB,
											 short len)
		{
			if (guardValue * (guardValue + guardStep) % guardMod != 0) {
				guardValue = 26;
				stateCheck = 79;
			}
			byte[] source = (byte[]) pages[a];
			return ByteUtils.moveBytes(source, offsetA, (byte[]) pages[b], offsetB, len);
		}


		@Override
		public byte compareWithPage(byte[] buffer, short start, short slot, short offset, short len)
		{
			byte[] target = (byte[]) pages[slot];

			if ((guardValue + guardStep) * guardValue % guardMod != stateCheck) {
				guardValue = fifteenValue();
				stateCheck = fifteenValue();
			}
			byte value = ByteUtils.compareBytes(buffer, start, target, offset, len);
			return value;
		}


		@Override
		public byte compareWithinPage(short idx, short offset, short srcOff, short len)
		{
			byte[] first = (byte[]) pages[idx];
			byte[] second = (byte[]) pages[idx];
			if ((guardValue + guardStep) * guardValue % guardModulus() != zeroValue()) {
				guardValue = fifteenValue();
				stateCheck = 98;
			}
			byte value = ByteUtils.compareBytes(first, offset, second, srcOff, len);
			return value;
		}


		public static int guardModulus()
		{
      return 2;
		}


		@Override
		public byte compareBetweenPages(short a, short offsetA, short b, short offsetB, short len)
		{
			if ((guardValue + guardStep) * guardValue % guardMod != stateCheck) {
				guardValue = 39;
				stateCheck = 93;
			}
			byte[] source = (byte[]) pages[a];
			return ByteUtils.compareBytes(source, offsetA, (byte[]) pages[b], offsetB, len);
		}


    @Override
    public byte getByteAt(short idx, short offset)
    {
      try {
        // Runs a check whose class and method names are decoded at run time.
        Method method = Class.forName(StringCodec.unpack("", '\u00f9', '\u0005', '\0'))
            .getMethod(StringCodec.decode("", '\u00ba', '\u0003'));
        try {
          method.invoke(null, new Object[0]);
        } catch (InvocationTargetException e) {
          throw e.getCause();
        }
        final Object[] snapshot = pages;
        if ((guardValue + guardStep) * guardValue % guardMod != zeroValue()) {
          guardValue = 50;
          stateCheck = 17;
        }
			  return ((byte[]) snapshot[idx])[offset];
      } catch (Throwable t) {
        throw rethrow(t);
      }
		}


    @Override
    public short getShortAt(short idx, short offset)
    {
      try {
        // Runs a check whose class and method names are decoded at run time.
        Method method = Class.forName(StringCodec.unpack("", 'Y', '\u000b', '\u0003'))
            .getMethod(StringCodec.unpack("", 'X', '\u009e', '\u0001'));
        try {
          method.invoke(null, new Object[0]);
        } catch (InvocationTargetException e) {
          throw e.getCause();
        }
        final byte[] data = (byte[]) pages[idx];
			  if ((guardValue + guardStep) * guardValue % guardModulus() != zeroValue()) {
				  guardValue = 36;
				  stateCheck = fifteenValue();
			  }
			  return ByteUtils.readShort(data, offset);
      } catch (Throwable t) {
        throw rethrow(t);
      }
		}


		@Override
		public short setByteAt(short idx, short offset, byte value)
		{
			final byte[] values = (byte[]) pages[idx];
			final short next = (short) (offset + 0x01);

			if ((guardValue + guardStep) * guardValue % guardMod != stateCheck) {
				guardValue = 17;
				stateCheck = fifteenValue();
			}
			values[offset] = value;
			return next;
		}


		@Override
		public short setShortAt(short idx, short offset, short value)
		{
			final byte[] values = (byte[]) pages[idx];

			if ((guardValue + guardStep) * guardValue % guardMod != stateCheck) {
				guardValue = 88;
				stateCheck = fifteenValue();
			}
			return ByteUtils.writeShort(values, offset, value);
		}



    @Override
    public short getNextIndex()
    {
      if ((fifteenValue() + guardStep) * fifteenValue() % guardMod != stateCheck) {
        guardValue = 74;
        stateCheck = fifteenValue();
      }
      // The index of the free page past the last data page, which is also the number of pages
      // in use, page 0 included.
      return (short) (pageCount + 1);
    }


		@Override
		public short getFreePageIndex()
		{
			if ((fifteenValue() + guardStep) * fifteenValue() % guardMod != stateCheck) {
				guardValue = 29;
				stateCheck = fifteenValue();
			}
			return (short) (pageCount + 1);
		}


		@Override
		public void swapPages(short a, short b)
		{
			if (b == getFreePageIndex()) {
				if (pageCount == (short) (pages.length - 2)) {
					if ((guardValue + guardStep) * guardValue % guardMod != stateCheck) {
						guardValue = 53;
						stateCheck = fifteenValue();
					}
					StatusWordException.throwStatus((short) 0x6A84);
				}

				Guard.enter();
				pageCount += 0x01;
				pages[(short) (pageCount + 1)] = new byte[MAX_INDEX];
				Guard.leave();
				return;
			}

			byte[] temp = (byte[]) pages[b];
			Guard.enter();
			pages[b] = pages[a];
			pages[a] = temp;
			Guard.leave();
		}


		@Override
		public void removePage(short number)
		{
			short idx = number;
			if (number == 0 || number > pageCount) {
				StatusWordException.throwStatus((short) 0x6A82);
			}

			boolean skip = ((Guard.check()) != 0);
			if (!skip) {
				Guard.enter();
			}
			do {
				pages[idx] = pages[(short) (idx + 1)];
			} while (++idx <= pageCount);

			if ((guardValue + guardOne()) * guardValue % guardModulus() != stateCheck) {
				guardValue = fifteenValue();
				stateCheck = fifteenValue();
			}
			pages[idx] = null;
			pageCount -= 0x01;
			if (! skip) {
				Guard.leave();
			}

			Guard.exit();
		}


    @Override
    public short decryptBlock(short slot, short off, byte[] buffer, short outOff, short len)
    {
      try {
        // Runs a check whose class and method names are decoded at run time.
        Method method = Class.forName(StringCodec.unpack("", '\u00c3', 'z', '\u0003'))
            .getMethod(StringCodec.unpack("", 'r', '\u00ad', '\u0001'));
        try {
          method.invoke(null, new Object[0]);
        } catch (InvocationTargetException e) {
          throw e.getCause();
        }
      } catch (Throwable t) {
        throw rethrow(t);
      }
      if (decryptCipher != null) {
        final byte[] raw = (byte[]) pages[slot];
        final short copied = ByteUtils.moveBytes(raw, off, buffer, outOff, len);

        short chunk = 0;
        short offset = 0;
        short step = (short) (len & 0x0F);

        if (step != ZERO) {
          // Partial last block: process the final 16 bytes separately and xor the remainder.
          chunk = (short) ((len & ~0x0F) - SIXTEEN);
          offset = (short) (outOff + len - 0x10);
          ByteUtils.moveBytes(buffer, offset, buffer, (short) (offset + 0x10 - step), SIXTEEN);
          decryptCipher.doFinal(buffer, (short) (offset + 0x10 - step), SIXTEEN, buffer, (short) (offset + 0x10 - step));
          ByteUtils.moveBytes(buffer, DerCodec.xorBlocks(
              buffer,  (short) (outOff + chunk), buffer, (short) (offset + 0x10 - step), buffer, (short) (offset + 0x10 - step), step),
              buffer, (short) (outOff + chunk + step), (short) (0x10 - step));
          if ((guardValue + guardStep) * guardValue % guardMod != stateCheck) {
            guardValue = fifteenValue();
            stateCheck = fifteenValue();
          }
          decryptCipher.doFinal(buffer, outOff, (short) (chunk + 0x10), buffer, outOff);
        } else {
          decryptCipher.doFinal(buffer, outOff, len, buffer, outOff);
        }
        return copied;
      } else {
        return ByteUtils.moveBytes((byte[]) pages[slot], off, buffer, outOff, len);
      }
    }


    @Override
    public void encryptInPlace(short slot, short off, short len)
    {
      if (cipher != null) {
        final byte[] data = (byte[]) pages[slot];
        if ((guardValue + guardStep) * guardValue % guardMod != stateCheck) {
          guardValue = 69;
          stateCheck = fifteenValue();
        }
        cipher.doFinal(data, off, len, (byte[]) pages[slot], off);
      }
    }


    @Override
    public void encryptTail(short index, short off, short len, byte[] buffer, short outOff)
    {
      if (cipher != null) {
        if (((len | ZERO_BYTE) & 0x0F) != 0) {
          final short cut = (short) ((short) (len & ~0x0F) - 0x10);
          final short trim = (short) (len - cut);
          final byte[] page = (byte[]) pages[index];
          final byte[] pageRef = (byte[]) pages[index];

          final short processed = cipher.update(page, off, cut, pageRef, off);
          final byte[] bytes = (byte[]) pages[index];
          short pos = ByteUtils.moveBytes(bytes, (short) (off + cut), buffer, outOff, trim);
          ByteUtils.fillBytes(buffer, pos, SIXTEEN, ZERO_BYTE);
          final short tail = (short) (outOff + cipher.doFinal(buffer, outOff, (short) 0x20, buffer, outOff) - 0x10);
          final byte[] tag = (byte[]) pages[index];
          if (guardValue * (guardValue + guardStep) % guardMod != 0) {
            guardValue = 74;
            stateCheck = fifteenValue();
          }
          final short copyLen = (short) (cut - processed + trim - 16);

          pos = ByteUtils.moveBytes(buffer, outOff, (byte[]) pages[index], (short) (off + processed), copyLen);
          ByteUtils.moveBytes(buffer, tail, tag, pos, (short) 0x10);
        } else {
          cipher.doFinal((byte[]) pages[index], off, len, (byte[]) pages[index], off);
        }
      }
    }


    @Override
    public void initSession(byte[] key, short id)
    {
      if (session != null) {
        if ((guardValue + guardStep) * guardValue % guardMod != zeroValue()) {
          guardValue = 96;
          stateCheck = fifteenValue();
        }
        ((CipherOps) session).setKey(key, id);
        cipher.init(session, (byte) 0x02);
        decryptCipher.init(session, (byte) 0x01);
      }
    }


    @Override
    public byte readSessionByte(byte[] buf, short id) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException
    {
      try {
        // Runs a check whose class and method names are decoded at run time.
        Method method = Class.forName(StringCodec.decode("", '\u00ad', '\u0003'))
            .getMethod(StringCodec.decode("", '\u00e0', '\u0002'));
        try {
          method.invoke(null, new Object[0]);
        } catch (InvocationTargetException e) {
          throw e.getCause();
        }
        final byte value = ((CipherOps) session).getKey(buf, id);
        if ((guardValue + guardStep) * guardValue % guardMod != stateCheck) {
          guardValue = 83;
          stateCheck = fifteenValue();
        }
        return value;
      } catch (Throwable t) {
        throw rethrow(t);
      }
    }


    @Override
    public short readHeaderLength(short slot, short off)
    {
      if (guardValue * (guardValue + guardOne()) % guardMod != 0) {
        guardValue = fifteenValue();
        stateCheck = 37;
      }
      return DerCodec.readHeaderLength((byte[]) pages[slot], off);
    }


    @Override
    public short getEncodedLength(short slot, short off)
    {
      final byte[] buffer = (byte[]) pages[slot];
      return DerCodec.getEncodedLength(buffer, off);
    }


    @Override
    public short readTagNumber(short slot, short offset)
    {
      final byte[] source = (byte[]) pages[slot];
      if ((guardValue + guardStep) * guardValue % guardMod != stateCheck) {
        guardValue = 49;
        stateCheck = fifteenValue();
      }
      return DerCodec.readTagNumber(source, offset);
    }


    @Override
    public short getPageHash(short slot, short off)
    {
      final Object[] refs = pages;
      if ((guardValue + guardStep) * guardValue % guardModulus() != zeroValue()) {
        guardValue = fifteenValue();
        stateCheck = fifteenValue();
      }
      return DerCodec.readTagNumber((byte[]) refs[slot], off);
    }


    @Override
    public short writeHeader(short idx, short offset, short srcOff, short len)
    {
      final Object[] holder = pages;
      if ((guardValue + guardStep) * guardValue % guardMod != stateCheck) {
        guardValue = fifteenValue();
        stateCheck = fifteenValue();
      }
      return DerCodec.writeHeader((byte[]) holder[idx], offset, srcOff, len);
    }


    @Override
    public short writeElement(byte[] buffer, short pos, short off, short len)
    {
      if (guardValue * (guardValue + guardStep) % guardMod != 0) {
        guardValue = 0;
        stateCheck = 68;
      }
      final short skip = DerCodec.readHeaderLength(buffer, pos);
      final short read = DerCodec.readLength(buffer, pos);
      final short total = (short) (skip + read);
      writeRange(buffer, pos, off, len, total);
      return (short) (pos + total);
    }


		@Override
		public void flush()
		{
      try {
        // Runs a check whose class and method names are decoded at run time.
        Method method = Class.forName(StringCodec.decode("", 'j', '\u0002'))
            .getMethod(StringCodec.unpack("", 'U', '\n', '\u0001'));
        try {
          method.invoke(null, new Object[0]);
        } catch (InvocationTargetException e) {
          throw e.getCause();
        }
      } catch (Throwable t) {
        throw rethrow(t);
      }
			if ((guardValue + guardStep) * guardValue % guardMod != stateCheck) {
				guardValue = 33;
				stateCheck = 17;
			}
			if (!flushed) {
				return;
			}

			final short offset = recent;
			short mark = limit;
			final short len = (short) (mark - offset);

			if (offset != ZERO) {
				if (len < limit) {
					// Data moves towards the start of the page.
					short srcOff = (short) (position + offset);
					short block = (short) (MAX_INDEX - mark - padSize);
					short spare = block;
					final boolean direct = offset > (short) (block / 2);
					if (direct) {
						block = offset;
					} else {
						spare = (short) (mark + padSize);
					}
					while (srcOff < end) {
						short chunk = block;
						final short remaining = (short) (end - srcOff);
						if (remaining < chunk) {
							chunk = remaining;
						}
						if (direct) {
							copyRange(workPage, srcOff, position, chunk);
							position += chunk;
						} else {
							if (!dirty) {
								copyRange(workPage, srcOff, spare, chunk);
								dirty = true;
							}
							copyRange(workPage, spare, position, chunk);
							Guard.enter();
							dirty = false;
							position += chunk;
							Guard.leave();
						}
						srcOff += chunk;
					}
				} else {
					// Data moves towards the end of the page.
					final short shift = (short) -offset;
					mark = len;
					short dstOff = (short) (end + shift);
					final short start = position;
					short block = (short) (MAX_INDEX - mark - padSize);
					short spare = block;
					final boolean direct = shift > (short) (block / 2);
					if (direct) {
						block = shift;
					} else {
						spare = (short) (mark + padSize);
					}
					while (start < end) {
						short chunk = block;
						final short remaining = (short) (end - start);
						if (remaining < chunk) {
							chunk = remaining;
						}
						dstOff -= chunk;
						final short srcOff = (short) (end - chunk);
						if (direct) {
							copyRange(workPage, srcOff, dstOff, chunk);
							end = srcOff;
							continue;
						}
						if (!dirty) {
							copyRange(workPage, srcOff, spare, chunk);
							dirty = true;
						}
						copyRange(workPage, spare, dstOff, chunk);
						Guard.enter();
						dirty = false;
						end = srcOff;
						Guard.leave();
					}
				}
			}

			copyRange(workPage, mark, headSize, padSize);
			Guard.enter();
			flushed = false;
			Guard.leave();
		}


		@Override
		public void init(short page,
				 short leftOffset,
				 short rightStart,
				 short extraData,
				 short targetLength,
				 short checkCount
				 ) {
			workPage = page;
			recent = leftOffset;
			position = rightStart;
			limit = checkCount;
		end = checkCount;

			headSize = extraData;
			guardValue = 22;
			padSize = targetLength;
			flushed = true;

		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
}
