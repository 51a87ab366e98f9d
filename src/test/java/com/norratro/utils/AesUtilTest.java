package com.norratro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesUtilTest {

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    /** AES-128 (FIPS-197 C.1 vector for the first block), PKCS5 padding, and back. */
    @Test
    public void aesRoundTrip() {
        byte[] key = hex("000102030405060708090a0b0c0d0e0f");
        byte[] plain = hex("00112233445566778899aabbccddeeff");

        byte[] cipher = AesUtil.encryptAes(plain, key);
        assertEquals(32, cipher.length);
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), Arrays.copyOf(cipher, 16));
        assertArrayEquals(plain, AesUtil.decryptAes(cipher, key));

        // a 32-byte key (InAppBillingV3) works too
        byte[] key256 = "V7f81xO9kmFHQXxuowi3ujlsadf43fjB".getBytes();
        assertArrayEquals("{\"order\":1}".getBytes(), AesUtil.decryptAes(AesUtil.encryptAes("{\"order\":1}".getBytes(), key256), key256));
    }

    /** A bad key or bad data gives an empty array, never null or an exception. */
    @Test
    public void aesFailureGivesEmptyArray() {
        assertEquals(0, AesUtil.encryptAes("value".getBytes(), "PREF_KEY_PLACEHOLDER".getBytes()).length);
        assertEquals(0, AesUtil.decryptAes("not a cipher text".getBytes(), "0123456789abcdef".getBytes()).length);
    }

    /** BytesEncoder writes one line of Base64; Base64Decoder reads it back, and also wrapped text. */
    @Test
    public void base64RoundTrip() {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        String encoded = new BytesEncoder().encode(data);
        assertFalse(encoded.contains("\n"));
        assertArrayEquals(data, new Base64Decoder().finish(encoded));
        assertArrayEquals(data, new Base64Decoder().decode(encoded.substring(0, 76) + "\n" + encoded.substring(76)));
        assertEquals("Zm9vYmFy", new BytesEncoder().encode("foobar".getBytes()));
    }
}
