package br.com.nordenia.androidframework.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the texts kept in the preferences: AES/CBC with a random IV written before the cipher
 * text, both in Base64.
 */
public final class TextCrypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_SEED = "br.com.nordenia.androidframework.TextCrypto";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int IV_LENGTH = 16;

    public static String encrypt(String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(UTF_8));

        byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String decrypt(String text) throws Exception {
        byte[] data = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF_8);
    }

    private static SecretKeySpec getKey() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(UTF_8));
        return new SecretKeySpec(hash, 0, 16, "AES");
    }
}
