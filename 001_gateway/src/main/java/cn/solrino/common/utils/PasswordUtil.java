/*
 * Encrypts and decrypts UTF-8 text with AES-GCM under a 256-bit key hashed from a caller-supplied
 * string. encodePassword and decodedPassword share one layout, IV first and then ciphertext with
 * tag, and both get their key from secretKey, so the same key string must be passed to each.
 */
package cn.solrino.common.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/GCM 对称加解密：密钥为 key 的 SHA-256，密文为 Base64(12 字节 IV + 密文)
 */
public class PasswordUtil {

    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * GCM's standard nonce size. decodedPassword reads exactly this many leading bytes back as the
     * IV, so both methods must agree on it.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordUtil() {
    }

    /**
     * 加密
     */
    public static String encodePassword(String text, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on every call means the same text and key give a different result each
            // time. Reusing an IV under one key would break GCM.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The tag is appended to the ciphertext, so "hello" gives 12 + 5 + 16 = 33 bytes,
            // which is 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
                    .put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    /**
     * 解密，密文被改动或密钥不对时报错
     */
    public static String decodedPassword(String text, String key) {
        byte[] data = Base64.getDecoder().decode(text.trim());
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // doFinal checks the tag. A changed byte or a different key throws
            // AEADBadTagException, which is rethrown as IllegalArgumentException.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("decrypt failed", e);
        }
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        // A key string of any length yields a 32-byte digest, so the cipher is always AES-256.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
