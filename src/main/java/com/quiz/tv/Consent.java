/*
 * Records acceptance of the user agreement and privacy policy as a version number in the privacy
 * preferences file; a null context or any storage error is swallowed, and isAccepted then reports
 * false.
 */
package com.quiz.tv;

import android.content.Context;
import android.content.SharedPreferences;

/** 用户协议 / 隐私政策同意状态的轻量存取（SharedPreferences）。 */
public final class Consent {

    /** 协议版本。 */
    public static final int CURRENT_VERSION = 1;

    private static final String PREFS = "privacy";
    private static final String KEY_VERSION = "accepted_version";

    private Consent() { }

    /** 是否已同意当前版本的协议。 */
    public static boolean isAccepted(Context ctx) {
        if (ctx == null) return false;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Acceptance counts only if the stored version is at least CURRENT_VERSION, so raising
            // that constant asks every user again; a missing key reads as 0.
            return sp.getInt(KEY_VERSION, 0) >= CURRENT_VERSION;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 记录用户同意当前版本协议。 */
    public static void accept(Context ctx) {
        if (ctx == null) return;
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putInt(KEY_VERSION, CURRENT_VERSION).apply();
        } catch (Throwable ignore) { }
    }

    /** 撤回同意（再次询问）。 */
    public static void revoke(Context ctx) {
        if (ctx == null) return;
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().remove(KEY_VERSION).apply();
        } catch (Throwable ignore) { }
    }
}
