/*
 * Decides whether unlocking is allowed from the set's mode, the tasks taking part and two
 * completion flags. activeTasks supplies the list meant for satisfied, and filteredTasks returns
 * the enabled tasks that the same device rule drops.
 */
package com.quiz.tv;

import java.util.ArrayList;
import java.util.List;

/**
 * 解锁条件判断（纯逻辑）。
 */
public final class UnlockJudge {

    private UnlockJudge() {}

    /**
     * 解锁是否满足。
     *
     * @param mode      任务集合模式（{@link TaskSet#MODE_SINGLE} / ANY / ALL）
     * @param tasks     当前参与判定的任务列表（已按设备能力过滤）
     * @param quizPass  是否已答题通过
     * @param timedDone 是否已计时完成
     */
    public static boolean satisfied(int mode, List<Task> tasks,
                                    boolean quizPass, boolean timedDone) {
        if (tasks == null) tasks = new ArrayList<>();
        // An empty list unlocks at once, whatever the mode or flags.
        if (tasks.isEmpty()) return true;
        if (mode == TaskSet.MODE_ALL) {
            for (Task t : tasks) {
                // In ALL mode any unfinished QUIZ or TIMED task fails; tasks of other types impose
                // nothing.
                if (t.type == TaskType.QUIZ && !quizPass) return false;
                if (t.type == TaskType.TIMED && !timedDone) return false;
            }
            return true;
        }
        if (mode == TaskSet.MODE_ANY) {
            for (Task t : tasks) {
                // E.g. [TIMED, QUIZ] with quizPass true and timedDone false returns true at the
                // QUIZ entry.
                if (t.type == TaskType.QUIZ && quizPass) return true;
                if (t.type == TaskType.TIMED && timedDone) return true;
                // A task of any other type counts as done, as in the single and ALL modes.
                if (t.type != TaskType.QUIZ && t.type != TaskType.TIMED) return true;
            }
            return false;
        }
        // Any other mode value is judged as single, from the first task only; later tasks are
        // ignored.
        Task only = tasks.get(0);
        if (only.type == TaskType.QUIZ) return quizPass;
        if (only.type == TaskType.TIMED) return timedDone;
        // A first task of any other type counts as done.
        return true;
    }

    /**
     * 当前生效的任务列表，按设备能力过滤。
     */
    public static List<Task> activeTasks(TaskSet set, boolean tv) {
        List<Task> out = new ArrayList<>();
        if (set == null) return out;
        for (Task t : set.enabledTasks()) {
            if (t == null) continue;
            // Null entries and types the device does not support are both left out.
            if (!TaskType.supportedOn(t.type, tv)) continue;
            out.add(t);
        }
        return out;
    }

    /**
     * 已启用但因设备能力被过滤掉的任务（电视端仅支持 QUIZ/TIMED）。
     */
    public static List<Task> filteredTasks(TaskSet set, boolean tv) {
        List<Task> out = new ArrayList<>();
        if (set == null) return out;
        for (Task t : set.enabledTasks()) {
            if (t == null) continue;
            if (!TaskType.supportedOn(t.type, tv)) out.add(t);
        }
        return out;
    }
}
