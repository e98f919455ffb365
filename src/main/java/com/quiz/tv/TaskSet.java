/*
 * Holds a list of unlock tasks plus a mode that decides how they combine, and converts to and from
 * a plain map for JSON storage and syncing. fromMap drops entries whose type falls outside
 * QUIZ..ACTION and then runs sanitize, which normalises each task and resets an out-of-range mode
 * to single. applyMode and filterForDevice change the set in place, so callers sanitize, apply the
 * mode and only then serialise with toMap.
 */
package com.quiz.tv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 组合任务集合：任务列表 + 触发模式（单选/任意完成/全部完成） */
public class TaskSet {
    /**
     * The modes are the contiguous values 0..2, and sanitize relies on that range check.
     */
    public static final int MODE_SINGLE = 0;   // 单选：只保留第一个启用的任务
    public static final int MODE_ANY    = 1;   // 组合：任意任务完成即解锁
    public static final int MODE_ALL    = 2;   // 组合：所有任务完成才解锁

    public List<Task> tasks = new ArrayList<>();
    public int mode = MODE_SINGLE;

    /**
     * Any value other than ANY or ALL, including out-of-range ones, falls through to the
     * single-choice label.
     */
    public static String modeLabel(int m) {
        switch (m) {
            case MODE_ANY: return "组合 · 任意完成";
            case MODE_ALL: return "组合 · 全部完成";
            default: return "单选";
        }
    }

    public static String modeShort(int m) {
        switch (m) {
            case MODE_ANY: return "任意完成";
            case MODE_ALL: return "全部完成";
            default: return "单选";
        }
    }

    /** 找到指定类型的任务，没有返回 null */
    public Task find(int type) {
        // Returns the first match in list order, so a later task of the same type is never
        // returned.
        for (Task t : tasks) if (t.type == type) return t;
        return null;
    }

    /** 所有启用的任务 */
    public List<Task> enabledTasks() {
        List<Task> out = new ArrayList<>();
        for (Task t : tasks) if (t.enabled) out.add(t);
        return out;
    }

    /**
     * 单选模式下强制只保留第一个启用的任务。
     * @return 是否有变化
     */
    public boolean applyMode() {
        // Only single mode trims; ANY and ALL leave every enabled flag untouched and report no
        // change.
        if (mode != MODE_SINGLE) return false;
        boolean changed = false;
        boolean seen = false;
        for (Task t : tasks) {
            // The first enabled entry wins regardless of type; e.g. enabled flags [false, true,
            // true] become [false, true, false] and the method returns true.
            if (t.enabled && !seen) { seen = true; continue; }
            if (t.enabled) { t.enabled = false; changed = true; }
        }
        return changed;
    }

    /**
     * 电视端：剔除电视端不支持的任务类型（步行里程 / 趣味动作打卡）。
     * @return 被移除的类型列表（用于 UI 提示用户）
     */
    public List<Integer> filterForDevice(boolean tv) {
        List<Integer> removed = new ArrayList<>();
        // With false nothing is removed and the list is left as it is.
        if (!tv) return removed;
        for (Task t : tasks) {
            if (!TaskType.supportedOn(t.type, true)) removed.add(t.type);
        }
        // The list is rebuilt only when something was dropped, so otherwise the field keeps the
        // same list object; removed gets one entry per dropped task, so a type can repeat.
        if (!removed.isEmpty()) {
            List<Task> kept = new ArrayList<>();
            for (Task t : tasks) {
                if (TaskType.supportedOn(t.type, true)) kept.add(t);
            }
            tasks = kept;
        }
        return removed;
    }

    public boolean sanitize() {
        boolean changed = false;
        for (Task t : tasks) {
            // Uses |= rather than || so every task's sanitize still runs after an earlier one
            // reports a change.
            changed |= t.sanitize();
        }
        if (mode < MODE_SINGLE || mode > MODE_ALL) { mode = MODE_SINGLE; changed = true; }
        return changed;
    }

    public TaskSet copy() {
        TaskSet c = new TaskSet();
        c.mode = mode;
        c.tasks = new ArrayList<>();
        // The copy gets its own list, so adding or removing tasks on it leaves this set's list
        // unchanged.
        for (Task t : tasks) c.tasks.add(t.copy());
        return c;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        // LinkedHashMap keeps "mode" before "tasks" in the serialised output.
        m.put("mode", mode);
        List<Object> arr = new ArrayList<>();
        for (Task t : tasks) arr.add(t.toMap());
        m.put("tasks", arr);
        return m;
    }

    public static TaskSet fromMap(Map<String, Object> m) {
        TaskSet s = new TaskSet();
        if (m == null) return s;
        // MODE_SINGLE is passed to asInt as the fallback value.
        s.mode = MiniJson.asInt(m.get("mode"), MODE_SINGLE);
        List<Object> arr = MiniJson.asList(m.get("tasks"));
        for (int i = 0; i < arr.size(); i++) {
            Map<String, Object> tm = MiniJson.asMap(arr.get(i));
            // Entries that are not maps, or are empty maps, are skipped rather than failing the
            // whole set.
            if (tm == null || tm.isEmpty()) continue;
            Task t = Task.fromMap(tm);
            // Types outside 1..4 are dropped, so an unknown type from stored or pushed data never
            // enters the list.
            if (t.type < TaskType.QUIZ || t.type > TaskType.ACTION) continue;
            s.tasks.add(t);
        }
        // Runs after filtering, so an out-of-range mode such as 7 becomes single; applyMode is not
        // run here.
        s.sanitize();
        return s;
    }
}
