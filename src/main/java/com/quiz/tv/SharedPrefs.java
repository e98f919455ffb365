/*
 * Copies whichever quiz settings an Intent carries into the private "cfg" preferences, leaving
 * keys it lacks unchanged.
 */
package com.quiz.tv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** 把 Intent 里带的配置项写入 cfg 偏好。 */
public class SharedPrefs {
    public static void applyExtras(Context ctx, Intent data) {
        SharedPreferences.Editor ed = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE).edit();
        // The fallback value is used only if the extra exists but is not an int, since hasExtra
        // already ran.
        if (data.hasExtra("level")) ed.putInt("level", data.getIntExtra("level", 9));
        if (data.hasExtra("difficulty")) ed.putInt("difficulty", data.getIntExtra("difficulty", 3));
        if (data.hasExtra("interval_min")) ed.putInt("interval_min", data.getIntExtra("interval_min", 30));
        if (data.hasExtra("question_count")) ed.putInt("question_count", data.getIntExtra("question_count", 5));
        if (data.hasExtra("pass_required")) ed.putInt("pass_required", data.getIntExtra("pass_required", 3));
        if (data.hasExtra("server")) ed.putString("server", data.getStringExtra("server"));
        // apply() commits in memory and writes to disk in the background.
        ed.apply();
    }
}
