/*
 * AES block helpers plus a frame format with a two-byte tag, in the style of CCM, built on top of
 * them. encrypt and decrypt run raw AES in ECB mode with no padding. encryptQuietly wraps encrypt,
 * passes its output through ByteArrayMatcher.convert and turns every checked failure into null.
 * ccmEncrypt and ccmDecrypt use only encryptQuietly, both for the MAC chain and for the counter
 * keystream, and they work in place on fixed offsets of the caller's array, so that array must be
 * at least 20 bytes long.
 */
package com.tuya.smart.common;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesCrypto {
    private static final boolean ENABLED = true;

    /**
     * A private constructor on an abstract class: the type only holds static helpers and cannot be
     * instantiated.
     */
    private AesCrypto() {}

    /**
     * Key and text both pass through ByteUtils2.convert before use. With NoPadding, the converted
     * text length must be a multiple of 16 or doFinal throws IllegalBlockSizeException, and the
     * key must be 16, 24 or 32 bytes or init throws InvalidKeyException.
     */
    public static byte[] encrypt(byte[] rawKey, byte[] text) throws NoSuchAlgorithmException, NoSuchPaddingException,
            UnsupportedEncodingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException {
        rawKey = ByteUtils2.convert(rawKey);
        text = ByteUtils2.convert(text);

        SecretKeySpec secretKeySpec = new SecretKeySpec(rawKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        return cipher.doFinal(text);
    }

    /**
     * Unlike encrypt, key and text reach the cipher unconverted; the same rules on block length
     * and key length apply.
     */
    public static byte[] decrypt(byte[] rawKey, byte[] text) throws IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, NoSuchProviderException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(rawKey, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        return cipher.doFinal(text);
    }

    /**
     * Any checked failure is printed and null is returned, so callers must treat null as failure;
     * the ccm methods below check the result before every use.
     */
    public static byte[] encryptQuietly(byte[] key, byte[] content) {
        try {
            byte[] result = encrypt(key, content);
            return ByteArrayMatcher.convert(result);
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (NoSuchPaddingException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (InvalidKeyException ex) {
            ex.printStackTrace();
        } catch (IllegalBlockSizeException ex) {
            ex.printStackTrace();
        } catch (BadPaddingException ex) {
            ex.printStackTrace();
        } catch (NoSuchProviderException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Expects data to hold a 15-byte payload at indices 5..19 and writes a two-byte tag into
     * indices 3 and 4; iv must supply at least 8 bytes. The array is changed in place and the same
     * array is returned.
     */
    public static byte[] ccmEncrypt(byte[] loginKey, byte[] iv, byte[] data) {
        byte[] block = new byte[16];
        byte[] stream = new byte[16];
        // CBC-MAC over the 15 payload bytes
        System.arraycopy(iv, 0, block, 0, 8);
        // The first MAC block is iv bytes 0..7, then the payload length 15 at byte 8, with the
        // remaining bytes left zero.
        block[8] = 15;
        block = encryptQuietly(loginKey, block);
        int i = 0;
        while (i < 15) {

            if (block != null) {
                block[i & 0xF] ^= data[i + 5];
            }

            // With 15 bytes, i & 0xF never reaches 15, so the block is encrypted once, after the
            // last byte (i == 14); one 16-byte block holds the whole payload.
            if ((i & 0xF) == 15 || i == 14) {
                block = encryptQuietly(loginKey, block);
            }
            ++i;
        }

        // the first two MAC bytes become the tag
        i = 0;
        while (i < 2) {
            if (block != null) {
                data[i + 3] = block[i];
            }
            ++i;
        }
        // Clearing and refilling the same array turns it into the counter block: byte 0 is a
        // counter starting at 0, bytes 1..8 are the iv, and the rest are zero.
        if (block != null) {
            i = 0;
            while (i < block.length) {
                block[i] = 0;
                ++i;
            }
        }
        if (block != null) {
            System.arraycopy(iv, 0, block, 1, 8);
        }
        // counter mode over the payload
        i = 0;
        while (i < 15) {
            // A keystream block is made only when i & 0xF is 0, which for a 15-byte payload
            // happens once, at i == 0; the counter then moves to 1.
            if ((i & 0xF) == 0) {
                stream = encryptQuietly(loginKey, block);
                if (block != null) {
                    block[0] = (byte)(block[0] + 1);
                }
            }

            if (stream != null) {
                data[i + 5] ^= stream[i & 0xF];
            }
            ++i;
        }
        return data;
    }

    /**
     * Frame layout with a 13-byte payload at indices 7..19 and the tag at 5 and 6. The method
     * decrypts first and then computes the MAC over the recovered plaintext.
     */
    public static byte[] ccmDecrypt(byte[] loginKey, byte[] iv, byte[] raw) {
        int counter;
        int len = 13;
        byte[] block = new byte[16];
        byte[] stream = new byte[16];
        // counter mode over the payload
        System.arraycopy(iv, 0, block, 1, 8);
        counter = 0;
        while (counter < len) {
            if ((counter & 0xF) == 0) {
                stream = encryptQuietly(loginKey, block);
                block[0] = (byte)(block[0] + 1);
            }
            if (stream != null) {
                raw[counter + 7] ^= stream[counter & 0xF];
            }
            ++counter;
        }
        counter = 0;
        while (counter < block.length) {
            block[counter] = 0;
            ++counter;
        }
        // recompute the CBC-MAC and compare it with the two-byte tag
        System.arraycopy(iv, 0, block, 0, 8);
        block[8] = (byte)len;
        block = encryptQuietly(loginKey, block);
        counter = 0;
        while (counter < len) {
             if (block != null) {
                 block[counter & 0xF] ^= raw[counter + 7];
             }

            if ((counter & 0xF) == 15 || counter == len - 1) {
                block = encryptQuietly(loginKey, block);
            }
            ++counter;
        }
        counter = 0;
        while (counter < 2) {
            // A tag mismatch or a failed encryption makes the result null; either way, the payload
            // in the caller's array has already been decrypted in place.
            if (block == null || raw[counter+5] != block[counter]) {
                raw = null;
                break;
            }
            ++counter;
        }
        return raw;
    }
}
