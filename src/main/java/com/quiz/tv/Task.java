/*
 * One unlock task: a type code from TaskType, an enabled flag and a parameter map. of builds a
 * task with the type's default parameters; fromMap and toMap convert to and from the plain
 * {type, enabled, params} map that TaskSet stores and syncs. sanitize only fills in default
 * parameters that are missing. defaultTasks gives one task of each type the device supports, with
 * only the quiz task enabled.
 */
package com.quiz.tv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 单个解锁任务：类型 + 启用状态 + 参数。 */
public class Task {
    public int type;
    public boolean enabled;
    public Map<String, Object> params = new LinkedHashMap<>();

    /** 指定类型的新任务（已启用，默认参数）。 */
    public static Task of(int type) {
        Task t = new Task();
        t.type = type;
        t.enabled = true;
        t.params = TaskType.defaultParams(type);
        return t;
    }

    /** 从 {type, enabled, params} 还原。 */
    public static Task fromMap(Map<String, Object> m) {
        Task t = new Task();
        t.type = MiniJson.asInt(m.get("type"), 0);
        t.enabled = Boolean.TRUE.equals(m.get("enabled"));
        t.params = new LinkedHashMap<>(MiniJson.asMap(m.get("params")));
        return t;
    }

    /** 转为 {type, enabled, params}。 */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("enabled", enabled);
        m.put("params", new LinkedHashMap<>(params));
        return m;
    }

    public Task copy() {
        Task t = new Task();
        t.type = type;
        t.enabled = enabled;
        t.params = new LinkedHashMap<>(params);
        return t;
    }

    /** 补齐缺失的默认参数。@return 是否有变化 */
    public boolean sanitize() {
        boolean changed = false;
        if (params == null) { params = new LinkedHashMap<>(); changed = true; }
        for (Map.Entry<String, Object> e : TaskType.defaultParams(type).entrySet()) {
            if (params.get(e.getKey()) == null) { params.put(e.getKey(), e.getValue()); changed = true; }
        }
        return changed;
    }

    public int intParam(String key, int def) {
        return params == null ? def : MiniJson.asInt(params.get(key), def);
    }

    public void setInt(String key, int v) {
        if (params == null) params = new LinkedHashMap<>();
        params.put(key, v);
    }

    /** 一行中文参数说明。 */
    public String describe() {
        switch (type) {
            case TaskType.QUIZ:
                return "每次 " + intParam("question_count", 5) + " 题，答对 " + intParam("pass_required", 3) + " 题即可解锁";
            case TaskType.TIMED:
                return "每 " + intParam("duration_min", 30) + " 分钟自动放行";
            case TaskType.WALK:
                return "目标 " + intParam("step_goal", 3000) + " 步";
            case TaskType.ACTION:
                return TaskType.actionLabel(intParam("action_id", 1)) + " " + intParam("action_count", 30) + " 次";
            default:
                return TaskType.label(type);
        }
    }

    /** 默认任务列表：本端支持的每种类型各一个，仅答题解锁启用。 */
    public static List<Task> defaultTasks(boolean tv) {
        List<Task> out = new ArrayList<>();
        for (int t = TaskType.QUIZ; t <= TaskType.ACTION; t++) {
            if (!TaskType.supportedOn(t, tv)) continue;
            Task k = of(t);
            k.enabled = t == TaskType.QUIZ;
            out.add(k);
        }
        return out;
    }
}
