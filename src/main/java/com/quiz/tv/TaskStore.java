/*
 * Reads and writes the task set as one JSON string in a private preferences file, next to a marker
 * for where the rules came from. load falls back to the device default set whenever the string is
 * absent, cannot be parsed or yields no tasks, and otherwise normalises it the same way save does
 * before writing. save stamps the source (local unless told otherwise), and applyFromSync routes a
 * phone-pushed map through SyncPayload.mergeTasks and saves it as sync only when it yields at
 * least one task. summary, toMap and sourceLabel all read back through load or source.
 */
package com.quiz.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 任务配置的持久化存取。存储格式：SharedPreferences 中一份 JSON 字符串（key: taskset）。
 */
public class TaskStore {

    /**
     * Renaming these keys leaves previously stored data unread.
     */
    private static final String PREFS = "gx_tasks";
    private static final String K_TASKS = "taskset";
    private static final String K_SOURCE = "rules_source";

    /** 规则来源：本机默认 / 本机设置 / 来自手机推送 */
    public static final String SOURCE_DEFAULT = "default";
    public static final String SOURCE_LOCAL   = "local";
    public static final String SOURCE_SYNC    = "sync";

    private static final String TAG = "QuizGuard";

    private TaskStore() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 加载保存的任务集合；未设置或解析失败时返回默认任务集合 */
    public static TaskSet load(Context c) {
        String raw = sp(c).getString(K_TASKS, "");
        // The empty-string default sends both a missing key and a blank value down the default
        // path.
        if (raw == null || raw.length() == 0) return defaultSet(c);
        try {
            Map<String, Object> m = MiniJson.asMap(MiniJson.parse(raw));
            TaskSet s = TaskSet.fromMap(m);
            // A stored set whose tasks were all dropped, for example because they had only unknown
            // types, is treated like no configuration.
            if (s.tasks.isEmpty()) return defaultSet(c);
            // fromMap already sanitized, but applyMode has not run, so single mode trims extra
            // enabled tasks here before the set is used.
            s.sanitize();
            s.applyMode();
            return s;
        } catch (Throwable t) {
            Log.w(TAG, "任务集合解析失败，回落默认", t);
            return defaultSet(c);
        }
    }

    /** 默认任务集合（按端） */
    public static TaskSet defaultSet(Context c) {
        boolean tv = isTv(c);
        TaskSet s = new TaskSet();
        s.mode = TaskSet.MODE_SINGLE;
        s.tasks = Task.defaultTasks(tv);
        return s;
    }

    /** 保存任务集合，来源标记为本机设置 */
    public static void save(Context c, TaskSet s) {
        save(c, s, SOURCE_LOCAL);
    }

    /** 保存任务集合并指定来源 */
    public static void save(Context c, TaskSet s, String source) {
        if (s == null) return;
        // Normalisation changes the caller's set itself, not a copy.
        s.sanitize();
        s.applyMode();
        String json = SyncPayload.mapToJson(s.toMap());
        // Both keys go in one editor commit, so tasks and source are written together; a null
        // source is stored as local.
        sp(c).edit().putString(K_TASKS, json).putString(K_SOURCE, source == null ? SOURCE_LOCAL : source).apply();
    }

    /** 当前规则来源（用于设置页提示） */
    public static String source(Context c) {
        try {
            String s = sp(c).getString(K_SOURCE, "");
            // Any other stored value, including the empty default, reports the default source.
            if (SOURCE_SYNC.equals(s) || SOURCE_LOCAL.equals(s)) return s;
        } catch (Throwable ignored) {}
        return SOURCE_DEFAULT;
    }

    /** 人类可读的规则来源说明 */
    public static String sourceLabel(Context c) {
        String s = source(c);
        if (SOURCE_SYNC.equals(s))  return "来自手机推送";
        if (SOURCE_LOCAL.equals(s)) return "本机设置";
        return "默认规则（尚未设置）";
    }

    /** 转为可同步给对端的 Map */
    public static Map<String, Object> toMap(Context c) {
        // Goes through load, so a peer receives the default set when nothing valid is stored.
        return load(c).toMap();
    }

    /**
     * 应用来自手机的任务配置：以电视端能力为准过滤、归一化，并以"同步"来源持久化。
     * 若解析失败或结果无任务，保留原有任务集合，避免出现"空规则"。
     *
     * @return true 表示已应用
     */
    public static boolean applyFromSync(Context c, Map<String, Object> m) {
        List<Integer> removed = new ArrayList<>();
        // removed is handed to mergeTasks and read afterwards only to build the log message.
        TaskSet s = SyncPayload.mergeTasks(m, isTv(c), removed);
        // Returns false without writing, so the previously saved set and its source marker stay in
        // place.
        if (s == null || s.tasks.isEmpty()) {
            Log.w(TAG, "同步来的任务集合异常，保留旧配置");
            return false;
        }
        save(c, s, SOURCE_SYNC);
        if (!removed.isEmpty()) {
            StringBuilder names = new StringBuilder();
            for (Integer t : removed) {
                // Labels are joined with the Chinese enumeration comma; e.g. WALK and ACTION give
                // "步行里程、趣味动作打卡".
                if (names.length() > 0) names.append("、");
                names.append(TaskType.label(t));
            }
            Log.i(TAG, "已忽略不支持电视端的任务: " + names);
        }
        return true;
    }

    /** 是否电视端，恒为 true */
    public static boolean isTv(Context c) {
        // The Context is not consulted, so every caller gets the TV behaviour.
        return true;
    }

    /** 简短摘要 */
    public static String summary(Context c) {
        TaskSet s = load(c);
        StringBuilder sb = new StringBuilder();
        List<Task> en = s.enabledTasks();
        for (int i = 0; i < en.size(); i++) {
            if (i > 0) sb.append(" + ");
            sb.append(TaskType.label(en.get(i).type));
        }
        // Checked after the loop; with no enabled tasks the built string is discarded.
        if (en.isEmpty()) return "未启用任何解锁任务";
        // E.g. ALL with QUIZ and TIMED enabled yields "全部完成 · 答题解锁 + 定时解锁".
        return TaskSet.modeShort(s.mode) + " · " + sb.toString();
    }
}
