/*
 * Small crypto helpers for pairing and LAN sync: JSON string escaping, HMAC-SHA256 signatures as
 * lowercase hex, and AES encryption of short texts under a key derived from the pair key
 * (SHA-256 of it), with a random IV carried in front of the ciphertext, all as hex.
 */
package com.quiz.tv;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** 配对与同步用的加解密工具（纯 Java，javax.crypto）。 */
public class GxCrypto {
    private static final SecureRandom RNG = new SecureRandom();

    private GxCrypto() {}

    /** 转义 JSON 字符串内容，同 MiniJson.escape */
    public static String jsonEscape(String s) { return MiniJson.escape(s); }

    /** HMAC-SHA256(key, text)，小写十六进制 */
    public static String hmacHex(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES/CBC 加密：十六进制的 IV(16 字节) + 密文 */
    public static String encryptHex(String key, String plain) {
        try {
            byte[] iv = new byte[16];
            RNG.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
            return hex(iv) + hex(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 解密 encryptHex 的结果；任何失败返回 null */
    public static String decryptHex(String key, String hex) {
        try {
            byte[] all = unhex(hex);
            if (all.length < 32) return null;
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(all, 0, 16));
            return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return null;
        }
    }

    private static SecretKeySpec aesKey(String key) throws Exception {
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(k, "AES");
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        if (s.length() % 2 != 0) throw new IllegalArgumentException("odd hex");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("bad hex");
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
