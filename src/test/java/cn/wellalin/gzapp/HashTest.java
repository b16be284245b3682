/*
 * Checks BaseUtils' digest, hash and hex helpers against the well-known digests of abc and of the
 * empty input. The byte-array and stream forms must agree, and a range of an array must hash like
 * the bytes it covers. Unknown algorithm names and bad hex digits must throw.
 */
package cn.wellalin.gzapp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** BaseUtils' hashes and hex. */
public class HashTest {
    private static final byte[] ABC = "abc".getBytes(StandardCharsets.UTF_8);

    @Test
    public void digestsOfKnownVectors() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", BaseUtils.md5(ABC));
        // md5_16 is the middle 16 hex digits of the MD5, characters 8 to 23. The stream form with
        // a 1-byte buffer gives the same result.
        assertEquals("3cd24fb0d6963f7d", BaseUtils.md5_16(ABC));
        assertEquals("3cd24fb0d6963f7d", BaseUtils.md5_16(new ByteArrayInputStream(ABC), 1));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", BaseUtils.sha1(ABC));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", BaseUtils.sha256(ABC));
        assertEquals("cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed"
                + "8086072ba1e7cc2358baeca134c825a7", BaseUtils.sha384(ABC));
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
                + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", BaseUtils.sha512(ABC));
        // a range of a larger array, read through a buffer smaller than the range
        byte[] padded = "xxabcyy".getBytes(StandardCharsets.UTF_8);
        // Offset 2 and length 3 pick abc out of xxabcyy.
        assertEquals(BaseUtils.md5(ABC), BaseUtils.md5(padded, 2, 3));
        assertEquals(BaseUtils.sha256(ABC), BaseUtils.sha256(padded, 2, 3));
        // The MD5 of no bytes at all.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", BaseUtils.md5(new byte[0]));
    }

    @Test
    public void hashJoinsItsInputsAndClosesStreams() {
        // hash digests its arrays in order as one input, so a followed by bc gives the digest of
        // abc.
        assertArrayEquals(BaseUtils.hash("SHA-256", ABC), BaseUtils.hash("SHA-256", "a".getBytes(), "bc".getBytes()));
        boolean[] closed = {false};
        ByteArrayInputStream in = new ByteArrayInputStream("bc".getBytes()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The stream form reads each stream in turn through a 1-byte buffer and closes the streams
        // it reads.
        assertArrayEquals(BaseUtils.hash("MD5", ABC), BaseUtils.hash("MD5", 1, new ByteArrayInputStream("a".getBytes()), in));
        assertTrue(closed[0]);
        // An unknown algorithm name comes out as a RuntimeException in both the array and stream
        // forms.
        assertThrows(RuntimeException.class, () -> BaseUtils.hash("NO-SUCH", ABC));
        assertThrows(RuntimeException.class, () -> BaseUtils.hashHex("NO-SUCH", new ByteArrayInputStream(ABC), 4));
    }

    @Test
    public void hexBothWays() {
        byte[] data = {0x00, (byte) 0xA7, 0x7F, (byte) 0xFF};
        assertEquals("00a77fff", BaseUtils.toHex(data, 0, 4, true));
        // Offset 1, length 2 and false give the upper-case A77F.
        assertEquals("A77F", BaseUtils.toHex(data, 1, 2, false));
        assertArrayEquals(data, BaseUtils.hexToByte("00a77fff"));
        // An odd-length string loses its last digit, so 0aF decodes to the single byte 0x0a.
        assertArrayEquals(new byte[]{0x0a}, BaseUtils.hexToByte("0aF"));
        // A non-hex digit throws NumberFormatException.
        assertThrows(NumberFormatException.class, () -> BaseUtils.hexToByte("zz"));
    }
}
