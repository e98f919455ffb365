/*
 * The quiz parameter editors of the unlock board: subject, stage, level (only for subjects with
 * levels, choices of the chosen stage), difficulty, question count and pass line. Each edit goes
 * into the given Config's fields and then onChange runs; count and pass line are also written to
 * the quiz task's question_count / pass_required. The pass line stays within 1..count: raising it
 * past the count, or lowering the count under it, brings it back to the count. A subject or stage
 * change realigns the level to the stage and calls onRebuild, since the level row depends on both.
 * rows() gives one stepper row each; rowsCompact() puts compact cells two to a row.
 */
package com.quiz.tv;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 答题参数编辑行（题目类型 / 学段 / 题目范围 / 难度 / 题量 / 及格线）。 */
public final class AnswerParams {

    private AnswerParams() {}

    public static void rows(Activity act, LinearLayout host, boolean touch, Config config, Task quizTask,
                            Runnable onChange, Runnable onRebuild) {
        add(act, host, false, touch, config, quizTask, onChange, onRebuild);
    }

    public static void rowsCompact(Activity act, LinearLayout host, Config config, Task quizTask,
                                   Runnable onChange, Runnable onRebuild) {
        add(act, host, true, true, config, quizTask, onChange, onRebuild);
    }

    private static void add(Activity act, LinearLayout host, boolean compact, boolean touch, final Config c,
                            final Task quiz, final Runnable onChange, final Runnable onRebuild) {
        final LinearLayout[] row = { null };
        final int[] sub = { c.subject }, stg = { c.stage }, lv = { c.level }, diff = { c.difficulty };
        final int[] cnt = { c.questionCount }, pas = { c.passRequired };
        final TextView[] pasView = { null };

        step(act, host, row, compact, touch, "题目类型", sub, 0, 0, null, new int[]{ 1, 2, 3, 4, 5, 6 }, Config.SUBJECT_LABELS, new Runnable() { public void run() {
            c.subject = sub[0]; Panels.alignLevel(c); onChange.run(); onRebuild.run();
        }});
        step(act, host, row, compact, touch, "学　　段", stg, 0, 0, null, new int[]{ 1, 2, 3, 4 }, Config.STAGE_LABELS, new Runnable() { public void run() {
            c.stage = stg[0]; Panels.alignLevel(c); onChange.run(); onRebuild.run();
        }});
        if (Config.subjectHasLevels(c.subject)) {
            // 选项取当前学段的年级学期；LEVEL_LABELS 下标 = level - 1
            int[] ids = Config.levelsOfStage(c.stage);
            String[] labels = new String[ids.length];
            for (int i = 0; i < ids.length; i++) labels[i] = Config.LEVEL_LABELS[ids[i] - 1];
            step(act, host, row, compact, touch, "题目范围", lv, 0, 0, null, ids, labels, new Runnable() { public void run() {
                c.level = lv[0]; onChange.run();
            }});
        }
        step(act, host, row, compact, touch, "难度系数", diff, 1, 5, " 档", null, null, new Runnable() { public void run() {
            c.difficulty = diff[0]; onChange.run();
        }});
        step(act, host, row, compact, touch, "每次题量", cnt, 1, 20, " 道", null, null, new Runnable() { public void run() {
            c.questionCount = cnt[0];
            if (quiz != null) quiz.setInt("question_count", cnt[0]);
            if (pas[0] > cnt[0]) setPass(c, quiz, pas, cnt[0]);
            if (pasView[0] != null) pasView[0].setText(pas[0] + " 题");
            onChange.run();
        }});
        // 上限先放到 20，回调里再压回题量，题量改了也不用重建
        pasView[0] = step(act, host, row, compact, touch, "答对放行", pas, 1, 20, " 题", null, null, new Runnable() { public void run() {
            setPass(c, quiz, pas, Math.min(pas[0], c.questionCount));
            onChange.run();
        }});
    }

    private static void setPass(Config c, Task quiz, int[] pas, int v) {
        pas[0] = v;
        c.passRequired = v;
        if (quiz != null) quiz.setInt("pass_required", v);
    }

    /** 一项：整行版直接加进 host；紧凑版每两项放进一行两栏。ids 非空时是选项步进。 */
    private static TextView step(Activity act, LinearLayout host, LinearLayout[] row, boolean compact, boolean touch,
                                 String label, int[] val, int min, int max, String unit, int[] ids, String[] labels,
                                 Runnable r) {
        if (!compact) {
            return ids == null ? StepperRow.build(act, host, label, val, min, max, false, unit, touch, r)
                    : StepperRow.buildChoice(act, host, label, val, ids, labels, touch, r);
        }
        if (row[0] == null || row[0].getChildCount() >= 2) row[0] = TVLayout.twoCols(host);
        LinearLayout cell = new LinearLayout(act);
        cell.setOrientation(LinearLayout.VERTICAL);
        row[0].addView(cell, TVLayout.col(host));
        return ids == null ? StepperRow.buildCell(act, cell, label, val, min, max, false, unit, r)
                : StepperRow.buildChoiceCell(act, cell, label, val, ids, labels, r);
    }
}
