/*
 * Defines the integer task codes 1..4 and the action sub-kinds, with their display labels, default
 * parameters and per-device support. supportedOn is the single rule TaskSet and UnlockJudge use to
 * keep or drop a type, and with a true flag it drops WALK and ACTION.
 */
package com.quiz.tv;

import java.util.LinkedHashMap;
import java.util.Map;

/** 任务类型常量 */
public final class TaskType {
    private TaskType() {}

    /** 1 · 答题解锁 */
    public static final int QUIZ = 1;
    /** 2 · 定时解锁 */
    public static final int TIMED = 2;
    /** 3 · 步行里程 */
    public static final int WALK = 3;
    /** 4 · 趣味动作打卡 */
    public static final int ACTION = 4;

    /** 趣味动作子种类：对应 params.action_id */
    public static final int ACTION_JUMP   = 1;
    public static final int ACTION_SQUAT  = 2;
    public static final int ACTION_KNEE   = 3;
    public static final int ACTION_MARCH  = 4;

    /**
     * Unknown codes get a generic label instead of failing, so any stored value can be printed.
     */
    public static String label(int t) {
        switch (t) {
            case QUIZ:   return "答题解锁";
            case TIMED:  return "定时解锁";
            case WALK:   return "步行里程";
            case ACTION: return "趣味动作打卡";
            default:     return "未知任务";
        }
    }

    /** 是否需要体感模块（步行里程 / 趣味动作） */
    public static boolean isMotion(int t) {
        return t == WALK || t == ACTION;
    }

    /** 本任务类型在当前设备能否使用（电视端仅 QUIZ/TIMED，其余端全支持） */
    public static boolean supportedOn(int t, boolean tv) {
        // A true flag allows only QUIZ and TIMED; false allows exactly the four known codes, so an
        // unknown type is unsupported either way.
        if (tv) return t == QUIZ || t == TIMED;
        return t == QUIZ || t == TIMED || t == WALK || t == ACTION;
    }

    /** 通用的「已过滤」提示文案 */
    public static String filteredTip(int t) {
        return "「" + label(t) + "」不支持电视端，已自动忽略";
    }

    /** 默认参数（按类型） */
    public static Map<String, Object> defaultParams(int type) {
        // A new map on every call, so a caller can change it without affecting others; keys keep
        // insertion order.
        Map<String, Object> p = new LinkedHashMap<>();
        // An unknown type falls through every case and gets an empty map.
        switch (type) {
            case QUIZ:
                // Five questions with three needed to pass; subject, stage, level and difficulty
                // are stored as plain numbers.
                p.put("question_count", 5);
                p.put("pass_required", 3);
                p.put("subject", 2);
                p.put("stage", 2);
                p.put("level", 9);
                p.put("difficulty", 3);
                break;
            case TIMED:
                p.put("duration_min", 30);
                break;
            case WALK:
                p.put("step_goal", 3000);
                break;
            case ACTION:
                // action_id holds one of the ACTION_* ids, here the first one.
                p.put("action_id", ACTION_JUMP);
                p.put("action_count", 30);
                break;
        }
        return p;
    }

    public static String actionLabel(int id) {
        switch (id) {
            case ACTION_JUMP:  return "开合跳";
            case ACTION_SQUAT: return "深蹲";
            case ACTION_KNEE:  return "高抬腿";
            case ACTION_MARCH: return "原地踏步";
            default:             return "趣味动作";
        }
    }

    /**
     * A fresh array on every call so callers may change it; order follows the ids 1..4.
     */
    public static int[] actionIds() {
        return new int[] {
                ACTION_JUMP, ACTION_SQUAT, ACTION_KNEE, ACTION_MARCH
        };
    }
}
