/*
 * Keeps the application context in one static field so code without a Context at hand (the LAN
 * sync status helpers, the question bank) can reach it. Activities and services call init first;
 * get returns null until then.
 */
package com.quiz.tv;

import android.content.Context;

/** 全局应用上下文。 */
public final class AppCtx {
    private static volatile Context app;

    private AppCtx() {}

    /** 记住应用级上下文（重复调用无害）。 */
    public static void init(Context c) {
        if (c != null) app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    /** 应用上下文；尚未 init 时为 null。 */
    public static Context get() {
        return app;
    }
}
