package com.syratec.foundation.db;

import com.syratec.foundation.common.exceptions.F9RuntimeException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts passwords encrypted with the key in the key file by
 * {@code openssl enc -aes-256-cbc -pbkdf2 -a -A -pass file:KEY_FILE}: base64 of "Salted__", an
 * 8-byte salt and the cipher text, with key and IV derived by PBKDF2-HMAC-SHA256, 10000 rounds.
 */
public class PasswordDecryptor {
    private static final byte[] SALTED = "Salted__".getBytes(StandardCharsets.US_ASCII);

    /**
     * Kept as chars because PBEKeySpec takes the password as a char array.
     */
    private final char[] key;

    /**
     * Reads the key, the first line of the file, as openssl's {@code -pass file:} does.
     */
    public PasswordDecryptor(String keyFilePath) {
        try {
            // An empty file fails at get(0) and is reported like an unreadable one.
            key = Files.readAllLines(Paths.get(keyFilePath), StandardCharsets.UTF_8).get(0).toCharArray();
        } catch (Exception e) {
            throw new F9RuntimeException("Cannot read key file " + keyFilePath + ": " + e);
        }
    }

    public String decryptPassword(String encrypted) {
        try {
            // trim drops surrounding whitespace, such as a trailing newline.
            byte[] data = Base64.getDecoder().decode(encrypted.trim());
            // Bytes 0 to 7 must spell Salted__. Input shorter than 8 bytes is zero-padded by
            // copyOf and fails here.
            if (!Arrays.equals(Arrays.copyOf(data, SALTED.length), SALTED)) {
                throw new F9RuntimeException("Password is not encrypted with the key file");
            }
            byte[] salt = Arrays.copyOfRange(data, 8, 16);
            // 384 bits give 48 bytes: the first 32 are the AES-256 key and the last 16 the IV.
            byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(key, salt, 10000, 384)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"),
                    new IvParameterSpec(keyAndIv, 32, 16));
            // The cipher text starts at byte 16, after the marker and salt. A wrong key usually
            // fails the padding check.
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new F9RuntimeException("Cannot decrypt password: " + e);
        }
    }
}
