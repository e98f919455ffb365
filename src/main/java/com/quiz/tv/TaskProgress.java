/*
 * Stores per-task progress pushed from the phone in its own private preferences file: a done flag
 * and a numeric value for each task type.
 */
package com.quiz.tv;

import android.content.Context;
import android.content.SharedPreferences;

/** 任务进度（完成标记与数值），按任务类型存储。 */
public final class TaskProgress {
    private static final String PREFS = "gx_task_progress";

    private TaskProgress() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 记录某类型任务是否已完成。 */
    public static void setCompleted(Context c, int type, boolean done) {
        sp(c).edit().putBoolean("done_" + type, done).apply();
    }

    /** 记录某类型任务的进度数值（步数、次数等）。 */
    public static void setValue(Context c, int type, long value) {
        sp(c).edit().putLong("value_" + type, value).apply();
    }
}
