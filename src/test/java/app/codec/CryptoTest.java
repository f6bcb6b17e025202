/*
 * Exercises the byte-level crypto and encoding helpers against fixed known answers and round
 * trips. The helpers covered are checksums, block cipher frames, RSA, ECDH, EAX, CBC-MAC,
 * ciphertext stealing, session key derivation, DER headers and byte utilities. Most errors come
 * out as a StatusWordException carrying a short status, and the status helper turns that into a
 * return value so each refused call can be checked in one line. The key and run helpers set up a
 * loaded key and a one-shot doFinal, and most cases build on them. Across every frame test, init
 * mode 2 produces ciphertext and mode 1 reverses it.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

public class CryptoTest {
    /**
     * Nine ASCII bytes shared by the checksum, CBC padding, RSA, EAX and MAC cases. Nine is not a
     * multiple of 8 or 16, so block modes must pad it.
     */
    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);
    // RFC 3962 key and 31-byte input; CS1 output = RFC 3962 (CS3) output with its last two blocks swapped
    private static final byte[] CTS_KEY = "chicken teriyaki".getBytes(StandardCharsets.US_ASCII);
    /**
     * The 31 bytes are one whole AES block plus a 15-byte partial block, the case ciphertext
     * stealing exists for.
     */
    private static final byte[] CTS_IN = "I would like the General Gau's ".getBytes(StandardCharsets.US_ASCII);
    /**
     * This is 31 bytes, the same length as the input: stealing adds no padding.
     */
    private static final byte[] CTS_CS1 = hex("97687268d6ecccc0c07b25e25ecfe5" + "fc00783e0efdb2c1d445d4c8eff7ed22");

    private static byte[] hex(String s) {
        return HexUtils.toBytes(s);
    }

    /**
     * Returns the status of the StatusWordException thrown by r. If r returns normally, fail
     * throws, so the closing return 0 is only there for the compiler.
     */
    private static short status(Runnable r) {
        try {
            r.run();
        } catch (StatusWordException e) {
            return e.getStatus();
        }
        fail("no status raised");
        return 0;
    }

    /**
     * Creates a key of the given type and bit size and loads value from offset 0 through the
     * CipherOps view.
     */
    private static KeyHandle key(byte type, short bits, byte[] value) {
        KeyHandle k = KeyBuilder.createKey(type, bits, false);
        ((CipherOps) k).setKey(value, (short) 0);
        return k;
    }

    private static byte[] run(Frame f, byte[] in) {
        // The input length plus 128 leaves room for padding and RSA blocks. For example, 9 bytes
        // of input give a 137-byte buffer, enough for a 64-byte RSA block. The count from doFinal
        // then trims the result.
        byte[] out = new byte[in.length + 128];
        short n = f.doFinal(in, (short) 0, (short) in.length, out, (short) 0);
        return Arrays.copyOf(out, n);
    }

    @Test
    public void checksums() {
        HashCodec crc = HashCodec.create(HashCodec.TYPE_ONE, false);
        byte[] out = new byte[4];
        // The first call has no init, so the register starts at its default.
        crc.finalizeBlock(CHECK, (short) 0, (short) 9, out, (short) 0);
        assertArrayEquals(hex("CE3C"), Arrays.copyOf(out, 2)); // CRC-16/GSM (register preset 0)
        // Here the preset is two bytes, and the same nine bytes go through processBlock (4 bytes)
        // and finalizeBlock (5 bytes) in two pieces.
        crc.init(hex("FFFF"), (short) 0, (short) 2);
        crc.processBlock(CHECK, (short) 0, (short) 4);
        crc.finalizeBlock(CHECK, (short) 4, (short) 5, out, (short) 0);
        assertArrayEquals(hex("D64E"), Arrays.copyOf(out, 2)); // CRC-16/GENIBUS (preset FFFF)
        HashCodec crc32 = HashCodec.create(HashCodec.TYPE_TWO, false);
        // finalizeBlock returns the number of bytes written, 4 for the 32-bit type, which fills
        // all of out.
        assertEquals(4, crc32.finalizeBlock(CHECK, (short) 0, (short) 9, out, (short) 0));
        assertArrayEquals(hex("CBF43926"), out);
        // A three-byte preset is refused for the two-byte checksum. Both the true flag and the
        // unknown type 7 give status 3.
        assertEquals(1, status(() -> crc.init(CHECK, (short) 0, (short) 3)));
        assertEquals(3, status(() -> HashCodec.create(HashCodec.TYPE_ONE, true)));
        assertEquals(3, status(() -> HashCodec.create((byte) 7, false)));
    }

    @Test
    public void aesAndTripleDesFrames() {
        KeyHandle aes = key(KeyBuilder.TYPE_15, (short) 128, hex("000102030405060708090a0b0c0d0e0f"));
        byte[] pt = hex("00112233445566778899aabbccddeeff");
        Frame ecb = Frame.create(Frame.TYPE_14, false); // mode 14 used to fall into the status-3 default
        ecb.init(aes, (byte) 2);
        byte[] ct = run(ecb, pt);
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), ct); // FIPS-197 C.1
        // The same frame is re-initialised with mode 1 to decrypt ct back to pt.
        ecb.init(aes, (byte) 1);
        assertArrayEquals(pt, run(ecb, ct));
        byte[] read = new byte[16];
        // getKey returns 16, the byte length of a 128-bit key, and gives the loaded value back.
        assertEquals(16, ((CipherOps) aes).getKey(read, (short) 0));
        assertArrayEquals(hex("000102030405060708090a0b0c0d0e0f"), read);

        // 192 bits means 24 key bytes, three 8-byte DES keys in one handle.
        KeyHandle des3 = key(KeyBuilder.TYPE_3, (short) 192, hex("0123456789ABCDEF23456789ABCDEF01456789ABCDEF0123"));
        Frame desEcb = Frame.create(Frame.TYPE_5, false);
        desEcb.init(des3, (byte) 2);
        assertArrayEquals(hex("A826FD8CE53B855FCCE21C8112256FE668D5C05DD9B6B900"), // SP 800-67 example
                run(desEcb, "The qufck brown fox jump".getBytes(StandardCharsets.US_ASCII)));

        Frame cbc = Frame.create(Frame.TYPE_3, false); // DES CBC, ISO 9797 method 2 padding
        cbc.initWithIv(des3, (byte) 2, hex("0001020304050607"), (short) 0, (short) 8);
        // Nine bytes pad up to two 8-byte blocks, giving 16, and decryption strips the padding
        // back to nine.
        byte[] padded = run(cbc, CHECK);
        assertEquals(16, padded.length);
        // The IV is set again so decryption starts from the same chaining value that encryption
        // used.
        cbc.initWithIv(des3, (byte) 1, hex("0001020304050607"), (short) 0, (short) 8);
        assertArrayEquals(CHECK, run(cbc, padded));
    }

    @Test
    public void frameErrors() {
        KeyHandle des = key(KeyBuilder.TYPE_1, (short) 64, hex("133457799BBCDFF1"));
        Frame pkcs = Frame.create(Frame.TYPE_4, false);
        // doFinal on a frame that was never given a key gives status 4.
        assertEquals(4, status(() -> run(pkcs, CHECK)));
        pkcs.init(des, (byte) 1);
        // One block that decrypts to bytes without valid padding gives status 5.
        assertEquals(5, status(() -> run(pkcs, hex("0011223344556677")))); // bad padding
        // A 7-byte IV for an 8-byte block gives status 1. So does any IV for the TYPE_5 frame,
        // which is used above without one.
        assertEquals(1, status(() -> pkcs.initWithIv(des, (byte) 1, CHECK, (short) 0, (short) 7)));
        assertEquals(1, status(() -> Frame.create(Frame.TYPE_5, false).initWithIv(des, (byte) 1, CHECK, (short) 0, (short) 8)));
        // A key that was created but never loaded is refused at init with status 2.
        assertEquals(2, status(() -> pkcs.init(KeyBuilder.createKey(KeyBuilder.TYPE_1, (short) 64, false), (byte) 1)));
        assertEquals(3, status(() -> Frame.create((byte) 0x20, false)));
        // A size of 100 bits is refused with status 1, and the unknown key type 0x30 with status
        // 3.
        assertEquals(1, status(() -> KeyBuilder.createKey(KeyBuilder.TYPE_1, (short) 100, false)));
        assertEquals(3, status(() -> KeyBuilder.createKey((byte) 0x30, (short) 64, false)));
    }

    @Test
    public void rsaFrame() {
        KeyPairSession pair = new KeyPairSession(KeyPairSession.ALG_RSA, (short) 512);
        // finish is called before either key of the pair is read.
        pair.finish();
        Frame rsa = Frame.create(Frame.TYPE_10, false);
        rsa.init(pair.getPublicKey(), (byte) 2);
        byte[] ct = run(rsa, CHECK);
        // A 512-bit modulus gives a 64-byte block whatever the length of the input.
        assertEquals(64, ct.length);
        rsa.init(pair.getPrivateKey(), (byte) 1);
        assertArrayEquals(CHECK, run(rsa, ct));
        // DSA is refused in the constructor itself, with status 3.
        assertEquals(3, status(() -> new KeyPairSession(KeyPairSession.ALG_DSA, (short) 512)));
    }

    @Test
    public void ecdhAgreement() {
        KeyPairSession a = new KeyPairSession(KeyPairSession.ALG_EC_FP, (short) 256);
        KeyPairSession b = new KeyPairSession(KeyPairSession.ALG_EC_FP, (short) 256);
        a.finish();
        b.finish();
        // 65 bytes hold an uncompressed point on a 256-bit curve: a format byte and two 32-byte
        // coordinates.
        byte[] wa = new byte[65];
        byte[] wb = new byte[65];
        ((EcPublicKey) a.getPublicKey()).getW(wa, (short) 0);
        ((EcPublicKey) b.getPublicKey()).getW(wb, (short) 0);
        KeyAgreement sideA = KeyAgreement.create(KeyAgreement.ALG_ECDH, false);
        KeyAgreement sideB = KeyAgreement.create(KeyAgreement.ALG_ECDH, false);
        sideA.init(a.getPrivateKey());
        sideB.init(b.getPrivateKey());
        byte[] sa = new byte[32];
        byte[] sb = new byte[32];
        // ALG_ECDH writes 20 bytes into the 32-byte buffers. Both sides are compared with each
        // other, and the 12 untouched zero bytes match too.
        assertEquals(20, sideA.generateSecret(wb, (short) 0, (short) 65, sa, (short) 0));
        assertEquals(20, sideB.generateSecret(wa, (short) 0, (short) 65, sb, (short) 0));
        assertArrayEquals(sa, sb);

        KeyAgreement raw = KeyAgreement.create(KeyAgreement.ALG_ECDH_PLAIN, false);
        raw.init(a.getPrivateKey());
        // The plain variant returns the full 32 bytes. The next lines recompute them as the affine
        // x of B's public point times A's private scalar.
        assertEquals(32, raw.generateSecret(wb, (short) 0, (short) 65, sa, (short) 0));
        ECPrivateKeyParameters da = ((EcKeyHolder) a.getPrivateKey()).getKeyParameters();
        BigInteger x = ((EcPublicKey) b.getPublicKey()).getKeyParameters().getQ().multiply(da.getD()).normalize()
                .getAffineXCoord().toBigInteger();
        // The 32 in asUnsignedByteArray left-pads x with zeros, so an x with leading zero bytes
        // still compares equal.
        assertArrayEquals(BigIntegers.asUnsignedByteArray(32, x), sa);

        // A null key gives status 2, an AES key status 1, and the unknown algorithm 9 status 3.
        assertEquals(2, status(() -> raw.init(null)));
        assertEquals(1, status(() -> raw.init(KeyBuilder.createKey(KeyBuilder.TYPE_15, (short) 128, false))));
        assertEquals(3, status(() -> KeyAgreement.create((byte) 9, false)));
    }

    @Test
    public void eax() {
        byte[] key = hex("233952DEE4D5ED5F9B9C6D6FF80FF478");
        byte[] nonce = hex("62EC67F9C3A4A407FCB2A8C49031A8B3");
        // EAX of an empty message and header: tag = OMAC0(N) ^ OMAC1("") ^ OMAC2(""), OMACt(x) = CMAC([t]16 || x)
        SymmetricKeyPair.Key omac = new SymmetricKeyPair(key, key).macKey();
        byte[] t0 = omac.cmac(hex("00000000000000000000000000000000" + HexUtils.toHex(nonce)));
        byte[] t1 = omac.cmac(hex("00000000000000000000000000000001"));
        byte[] t2 = omac.cmac(hex("00000000000000000000000000000002"));
        byte[] tag = new byte[16];
        // The three 16-byte CMACs are folded into tag. The second call reads tag and writes it in
        // place.
        DerCodec.xorBlocks(t0, (short) 0, t1, (short) 0, tag, (short) 0, (short) 16);
        DerCodec.xorBlocks(tag, (short) 0, t2, (short) 0, tag, (short) 0, (short) 16);
        // With empty input, the output is only the 16-byte tag.
        assertArrayEquals(tag, EaxCipher.eaxEncrypt(new byte[0], key, nonce));
        byte[] ct = EaxCipher.eaxEncrypt(CHECK, key, nonce);
        // The output is 9 bytes of ciphertext followed by the 16-byte tag.
        assertEquals(9 + 16, ct.length);
        assertArrayEquals(CHECK, EaxCipher.eaxDecrypt(ct, key, nonce));
        // Flipping one bit must make decrypt throw ApiException, not return altered plaintext.
        ct[3] ^= 1;
        try {
            EaxCipher.eaxDecrypt(ct, key, nonce);
            fail("tampered ciphertext accepted");
        } catch (ApiException expected) {
            // refused
        }
    }

    @Test
    public void cbcMacAndVerifier() {
        KeyHandle des = key(KeyBuilder.TYPE_3, (short) 64, hex("0123456789abcdef"));
        byte[] msg = hex("37363534333231204e6f77206973207468652074696d6520666f7220"); // ANSI X9.9
        CbcMac mac = new CbcMac((byte) 3);
        // Calling sign before init gives status 4, the same as an unkeyed frame.
        assertEquals(4, status(() -> mac.sign(msg, (short) 0, (short) 8, new byte[8], (short) 0)));
        mac.init(des, (byte) 1);
        byte[] sig = new byte[4];
        // The message is 28 bytes, not a multiple of 8, so mode 3 pads it before chaining. It
        // writes a 4-byte result.
        assertEquals(4, mac.sign(msg, (short) 0, (short) msg.length, sig, (short) 0));
        assertArrayEquals(hex("f1d30f68"), sig);
        assertTrue(mac.verify(msg, (short) 0, (short) msg.length, sig, (short) 0, (short) 4));
        // Changing one bit of the signature must make verify fail.
        sig[0] ^= 1;
        assertFalse(mac.verify(msg, (short) 0, (short) msg.length, sig, (short) 0, (short) 4));

        CbcMac aesMac = new CbcMac((byte) 18);
        aesMac.init(key(KeyBuilder.TYPE_15, (short) 128, hex("000102030405060708090a0b0c0d0e0f")), (byte) 1);
        byte[] tag = new byte[16];
        aesMac.sign(hex("00112233445566778899aabbccddeeff"), (short) 0, (short) 16, tag, (short) 0);
        // A single 16-byte block under a zero chain gives the same value as the plain AES
        // encryption checked in aesAndTripleDesFrames.
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), tag);

        CbcMac noPad = new CbcMac((byte) 1);
        noPad.init(des, (byte) 1);
        // The unpadded mode cannot sign 28 bytes, so it gives status 5. A 16-byte IV for DES
        // chaining gives status 1.
        assertEquals(5, status(() -> noPad.sign(msg, (short) 0, (short) msg.length, new byte[4], (short) 0)));
        assertEquals(1, status(() -> noPad.initWithIv(des, (byte) 1, new byte[16], (short) 0, (short) 16)));
        // The unknown mode 99 is refused in the constructor with status 3.
        assertEquals(3, status(() -> new CbcMac((byte) 99)));

        MacVerifier v = new MacVerifier((byte) 2, (byte) 4);
        v.load(hex("f1d30f68"), (short) 0, (byte) 4);
        // The counter is traced step by step: a wrong MAC makes it 1, the right one makes it 2 and
        // sets isFinished. After that, two wrong attempts come first, then even the right MAC is
        // refused.
        assertFalse(v.verifyMac(hex("00000000"), (short) 0, (byte) 4));
        assertEquals(1, v.getCounter());
        assertTrue(v.verifyMac(hex("f1d30f68"), (short) 0, (byte) 4));
        assertTrue(v.isFinished());
        assertEquals(2, v.getCounter());
        assertFalse(v.verifyMac(hex("00000000"), (short) 0, (byte) 4));
        assertFalse(v.verifyMac(hex("00000000"), (short) 0, (byte) 4));
        assertFalse(v.verifyMac(hex("f1d30f68"), (short) 0, (byte) 4)); // no tries left
        // Loading 5 bytes is refused with status 1, where 4 bytes were accepted above.
        assertEquals(1, status(() -> v.load(new byte[8], (short) 0, (byte) 5)));
    }

    @Test
    public void ciphertextStealing() {
        AesCtsCipher cts = new KeyedAesCipher(CTS_KEY);
        assertArrayEquals(CTS_CS1, cts.encrypt(CTS_IN));
        assertArrayEquals(CTS_IN, cts.decrypt(CTS_CS1));
        // Filling to 32 bytes with a final 'C' gives two whole blocks, the case where no bytes are
        // stolen.
        byte[] whole = Arrays.copyOf(CTS_IN, 32);
        whole[31] = 'C';
        assertArrayEquals(hex("97687268d6ecccc0c07b25e25ecfe58439312523a78662d5be7fcbcc98ebf5a8"), cts.encrypt(whole));
        try {
            // Five bytes are less than one block, so encrypt throws.
            cts.encrypt(new byte[5]);
            fail("CTS needs one whole block");
        } catch (RuntimeException expected) {
            // refused
        }

        KeyHandle k = key(KeyBuilder.TYPE_15, (short) 128, CTS_KEY);
        Frame enc = Frame.create(Frame.TYPE_13, false);
        Frame dec = Frame.create(Frame.TYPE_13, false);
        enc.init(k, (byte) 2);
        dec.init(k, (byte) 1);
        byte[] buf = Arrays.copyOf(CTS_IN, 31);
        byte[] scratch = new byte[64];
        // The frame-based path encrypts buf in place with a 16-byte block size, using scratch as
        // working space, and must match the KeyedAesCipher output.
        DerCodec.encryptLastBlocks(enc, (short) 16, buf, (short) 0, (short) 31, scratch, (short) 0);
        assertArrayEquals(CTS_CS1, buf);
        byte[] out = new byte[48];
        // out is larger than 31 bytes, so only the first 31 are compared.
        DerCodec.decryptLastBlocks(dec, (short) 16, buf, (short) 0, out, (short) 0, (short) 31);
        assertArrayEquals(CTS_IN, Arrays.copyOf(out, 31));

        PageStore store = new PageStore((short) 2);
        store.initSession(CTS_KEY, (short) 0);
        // The 31 bytes go into page 1 at offset 0. encryptTail then encrypts that range in place,
        // and readInto gives back the same bytes as KeyedAesCipher.
        store.writeRange(CTS_IN, (short) 0, (short) 1, (short) 0, (short) 31);
        store.encryptTail((short) 1, (short) 0, (short) 31, scratch, (short) 0);
        byte[] page = new byte[31];
        store.readInto((short) 1, (short) 0, page, (short) 0, (short) 31);
        assertArrayEquals(CTS_CS1, page);

        // pages are appended as FileSystemApplet.initialize does: fill the free page, then swap it in
        PageStore pages = new PageStore((short) 3);
        // Each round fills the page named by getNextIndex and then swaps it with page 0.
        // getNextIndex rises by one per swap, from 1 to 3.
        for (byte i = 1; i <= 2; i++) {
            assertEquals(i, pages.getNextIndex());
            pages.copyIntoPage(new byte[] {i, i}, (short) 0, pages.getNextIndex(), (short) 0, (short) 2);
            pages.swapPages((short) 0, pages.getNextIndex());
        }
        assertEquals(3, pages.getNextIndex());
        assertArrayEquals(new byte[] {1, 1}, readPage(pages, (short) 1));
        assertArrayEquals(new byte[] {2, 2}, readPage(pages, (short) 2));
        // Once getNextIndex reaches the store size of 3, a further swap is refused with 0x6A84.
        assertEquals((short) 0x6A84, status(() -> pages.swapPages((short) 0, pages.getNextIndex())));
    }

    private static byte[] readPage(PageStore store, short index) {
        byte[] out = new byte[2];
        store.readInto(index, (short) 0, out, (short) 0, (short) 2);
        return out;
    }

    @Test
    public void sessionKeys() {
        SymmetricKeyPair pair = new SymmetricKeyPair(new byte[16], hex("2b7e151628aed2a6abf7158809cf4f3c"));
        assertArrayEquals(hex("bb1d6929e95937287fa37d129b756746"), pair.macKey().cmac(new byte[0])); // RFC 4493
        assertArrayEquals(hex("070a16b46b4d4144f79bdd9dd04a287c"), pair.macKey().cmac(hex("6bc1bee22e409f96e93d7e117393172a")));
        // The worked derivation checks both outputs. c1 and c2 are CMACs of 12 34 followed by 00
        // B0 01 or 00 B0 02. The header is 12 34 plus the first 6 bytes of c1, 8 bytes in all. The
        // key is the last 10 bytes of c1 plus the first 6 of c2, 16 in all.
        SessionKeys.DerivedKeys keys = SessionKeys.deriveKeys(pair, (short) 0x1234);
        byte[] c1 = pair.macKey().cmac(hex("123400B001"));
        byte[] c2 = pair.macKey().cmac(hex("123400B002"));
        assertArrayEquals(hex("1234" + HexUtils.toHex(Arrays.copyOf(c1, 6))), keys.getHeader());
        assertArrayEquals(hex(HexUtils.toHex(c1).substring(12) + HexUtils.toHex(c2).substring(0, 12)), keys.getKey());
    }

    @Test
    public void integerBufferTakesAShorterValue() {
        IntegerBuffer n = new IntegerBuffer(BigInteger.valueOf(0x80)); // 00 80, with a sign byte
        // A one-byte value replaces the two-byte one, and the result must be exactly 5, with
        // nothing left over from 00 80.
        n.setBytes(hex("05"));
        assertEquals(BigInteger.valueOf(5), n.toBigInteger());
    }

    @Test
    public void derTlvAndBytes() {
        byte[] tlv = new byte[8];
        // 300 is 0x012C and needs two length bytes, so the long form 82 01 2C follows the tag.
        // That makes a 4-byte header and 304 bytes in all.
        assertEquals(4, DerCodec.writeHeader(tlv, (short) 0, (short) 0x30, (short) 300));
        assertArrayEquals(hex("3082012C"), Arrays.copyOf(tlv, 4));
        assertEquals(300, DerCodec.readLength(tlv, (short) 0));
        assertEquals(4, DerCodec.readHeaderLength(tlv, (short) 0));
        assertEquals(304, DerCodec.getEncodedLength(tlv, (short) 0));
        // The tag 9F 02 is two bytes, followed by the one-byte long form 81 C8, which is 200.
        // readTagNumber returns both tag bytes as one short.
        assertEquals(200, DerCodec.readLength(hex("9F0281C8"), (short) 0));
        assertEquals((short) 0x9F02, DerCodec.readTagNumber(hex("9F0281C8"), (short) 0));
        // Four length bytes are accepted. Each of the next three is refused with 0x6a80: five
        // length bytes, the indefinite form 80, and the four-byte length 00 01 01 2C.
        assertEquals(300, DerCodec.readLength(hex("308400000" + "12C"), (short) 0));
        assertEquals((short) 0x6a80, status(() -> DerCodec.readLength(hex("3085000000012C"), (short) 0)));
        assertEquals((short) 0x6a80, status(() -> DerCodec.getEncodedLength(hex("3080"), (short) 0)));
        assertEquals((short) 0x6a80, status(() -> DerCodec.readLength(hex("3084000101" + "2C"), (short) 0)));

        FixedBytes aid = new FixedBytes(hex("F001020304"), (short) 0, (byte) 5);
        // matches needs the full 5 bytes at the given offset. hasPrefix accepts 3 bytes that agree
        // with the start, which matches alone refuses.
        assertTrue(aid.matches(hex("00F001020304"), (short) 1, (byte) 5));
        assertTrue(aid.hasPrefix(hex("F00102"), (short) 0, (byte) 3));
        assertFalse(aid.matches(hex("F00102"), (short) 0, (byte) 3));
        // A 4-byte value is refused with status 1 at construction.
        assertEquals(1, status(() -> new FixedBytes(hex("A0000004"), (short) 0, (byte) 4)));

        byte[] b = hex("0102030405");
        // The move copies 3 bytes from offset 0 to 1 within the same array. It returns 4, the
        // destination offset plus the length. The overlapping bytes are moved intact, so 01 02 03
        // ends up at offsets 1 to 3.
        assertEquals(4, ByteUtils.moveBytes(b, (short) 0, b, (short) 1, (short) 3));
        assertArrayEquals(hex("0101020305"), b);
        // A smaller first byte gives -1, and readShort reads the two bytes at offset 1 high byte
        // first.
        assertEquals(-1, ByteUtils.compareBytes(hex("01"), (short) 0, hex("02"), (short) 0, (short) 1));
        assertEquals((short) 0xBEEF, ByteUtils.readShort(hex("00BEEF"), (short) 1));
    }
}
