/*
 * The parent password: 4 to 8 digits, kept in its own private preferences file only as a random
 * salt and the SHA-256 hash of salt + password. A password pushed from a paired phone arrives
 * AES-encrypted under that phone's pair key; it is decrypted, checked against the same rule and
 * stored, and anything that fails leaves the old password untouched.
 */
package com.quiz.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/** 家长密码：4~8 位数字，加盐哈希存于私有偏好。 */
public class ParentPassword {
    private static final String PREFS = "gx_parent_pwd";
    private static final String K_SALT = "salt";
    private static final String K_HASH = "hash";
    private static final String TAG = "QuizGuard";

    private ParentPassword() {}

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 是否已设置家长密码 */
    public static boolean isSet(Context ctx) {
        return sp(ctx).getString(K_HASH, "").length() > 0;
    }

    /** 校验密码；未设置时返回 false */
    public static boolean verify(Context ctx, String pwd) {
        try {
            SharedPreferences p = sp(ctx);
            String hash = p.getString(K_HASH, "");
            if (pwd == null || hash.length() == 0) return false;
            return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8),
                    hash(p.getString(K_SALT, ""), pwd).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            Log.w(TAG, "家长密码校验异常: " + t);
            return false;
        }
    }

    /** 设置密码：须为 4~8 位数字，否则返回 false 且不保存 */
    public static boolean set(Context ctx, String pwd) {
        try {
            if (pwd == null || !pwd.matches("[0-9]{4,8}")) return false;
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            String salt = GxCrypto.hex(b);
            sp(ctx).edit().putString(K_SALT, salt).putString(K_HASH, hash(salt, pwd)).apply();
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "家长密码保存失败: " + t);
            return false;
        }
    }

    /** 接收配对手机下发的加密密码：用该设备的配对密钥解密、校验规则后保存；失败不改动原密码 */
    public static boolean acceptPeerPassword(Context ctx, String cipherHex, String deviceId) {
        try {
            String key = DeviceStore.keyOf(ctx, deviceId);
            if (key.length() == 0 || cipherHex == null) return false;
            String plain = GxCrypto.decryptHex(key, cipherHex);
            return plain != null && set(ctx, plain);
        } catch (Throwable t) {
            Log.w(TAG, "家长密码同步解密失败: " + t);
            return false;
        }
    }

    private static String hash(String salt, String pwd) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return GxCrypto.hex(md.digest((salt + pwd).getBytes(StandardCharsets.UTF_8)));
    }
}
