/*
 * Builds the quiz-settings and rule-summary views into a caller-supplied LinearLayout, reading
 * values from Config and TaskSet and handing card, row and text styling to Design, StepperRow and
 * TVLayout. The read-only panels render one Config snapshot. The editable rows bind each setting
 * to a one-element int array that StepperRow is given, and the attached Runnable saves that
 * setting at once. Subject and stage edits pass through alignLevel so the stored level stays
 * inside the chosen stage. The range row's options come from the subject and stage loaded at build
 * time, so they change only when the rows are rebuilt.
 */
package com.quiz.tv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 面板构造：题目参数预览、规则总览卡片。
 */
public class Panels {

    /**
     * Only static builders live here, so instances are never needed.
     */
    private Panels() {}

    /* ===================== 题目参数 ===================== */

    /** 题目参数预览卡片（用 card 包住） */
    public static void addParamPanel(LinearLayout container, Config cfg, boolean tv) {
        // Rows appear in a fixed order. The range row shows the level label when the subject has
        // levels, and otherwise repeats the stage label.
        LinearLayout card = Design.card(container, tv);
        Design.row(card, "题目类型", cfg.subjectLabel(), tv);
        Design.row(card, "学　　段", cfg.stageLabel(), tv);
        Design.row(card, "题目范围", Config.subjectHasLevels(cfg.subject)
                ? cfg.levelLabel() : cfg.stageLabel(), tv);
        Design.row(card, "难度系数", cfg.difficulty + " 档", tv);
        Design.row(card, "每次答题量", cfg.questionCount + " 道", tv);
    }

    /**
     * 题目参数：双列网格显示（只读），比纵向 5 行更紧凑。
     */
    public static void addParamGrid(LinearLayout container, Config cfg, boolean tv) {
        LinearLayout card = Design.card(container, tv);
        GridLayout g = new GridLayout(container.getContext());
        g.setColumnCount(2);
        g.setUseDefaultMargins(false);
        // Three rows hold the five cells at two per row (ceil(5/2) = 3), so the last row has one
        // cell.
        g.setRowCount(3);
        gridCell(g, "题目类型", cfg.subjectLabel(), tv);
        gridCell(g, "学　　段", cfg.stageLabel(), tv);
        gridCell(g, "题目范围", Config.subjectHasLevels(cfg.subject)
                ? cfg.levelLabel() : cfg.stageLabel(), tv);
        gridCell(g, "难度系数", cfg.difficulty + " 档", tv);
        gridCell(g, "每次答题量", cfg.questionCount + " 道", tv);
        // The grid is attached only after all cells are added. Its width matches the card.
        card.addView(g, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Each cell stacks a caption-size key over a bold body-size value. Both specs use UNDEFINED,
     * so GridLayout places each cell in the next free slot and call order decides the layout.
     */
    private static void gridCell(GridLayout g, String k, String v, boolean tv) {
        Context ctx = g.getContext();
        LinearLayout cell = new LinearLayout(ctx);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setPadding(Design.dp(ctx, 6), Design.dp(ctx, 4), Design.dp(ctx, 12), Design.dp(ctx, 4));
        TextView kt = new TextView(ctx);
        kt.setText(k);
        kt.setTextSize(Design.fsCaption(tv));
        kt.setTextColor(0xFFD7E3EF);
        cell.addView(kt);
        TextView vt = new TextView(ctx);
        vt.setText(v);
        vt.setTextSize(Design.fsBody(tv));
        vt.setTextColor(0xFFFFFFFF);
        vt.setTypeface(null, Typeface.BOLD);
        cell.addView(vt);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED));
        g.addView(cell, lp);
    }

    /** 本地参数编辑：点击/步进立即保存 */
    public static void addLocalParamRows(final Activity act, LinearLayout container, boolean tv) {
        // This snapshot supplies only initial values and decides whether the range row is a
        // stepper or a note.
        final Config cfg = Config.loadLocal(act);

        // StepperRow receives the one-element array, and the callback reads slot 0 from it, since
        // an anonymous Runnable cannot capture a changing local.
        final int[] sub = {cfg.subject};
        StepperRow.buildChoice(act, container, "题目类型", sub, new int[]{1, 2, 3, 4, 5, 6},
                Config.SUBJECT_LABELS, tv, new Runnable() {
            public void run() {
                // Reloading instead of reusing cfg keeps edits already saved by other rows. For
                // example, raise difficulty to 4 and then change subject: a stale cfg would write
                // difficulty back to its old value.
                Config c = Config.loadLocal(act);
                c.subject = sub[0];
                // A new subject can leave a level from another stage, so the level is realigned
                // before saving.
                alignLevel(c);
                c.saveLocal(act);
            }
        });

        final int[] stg = {cfg.stage};
        StepperRow.buildChoice(act, container, "学　　段", stg, new int[]{1, 2, 3, 4},
                Config.STAGE_LABELS, tv, new Runnable() {
            public void run() {
                Config c = Config.loadLocal(act);
                c.stage = stg[0];
                // The stage edit is realigned the same way, since the old level may belong to a
                // different stage.
                alignLevel(c);
                c.saveLocal(act);
            }
        });

        // Level options come from cfg.stage as loaded now, not from later stage edits in this
        // screen.
        if (Config.subjectHasLevels(cfg.subject)) {
            int[] lvIds = Config.levelsOfStage(cfg.stage);
            String[] lvLabels = new String[lvIds.length];
            for (int i = 0; i < lvIds.length; i++) {
                // Level ids are 1-based into LEVEL_LABELS, so id 3 reads LEVEL_LABELS[2].
                lvLabels[i] = Config.LEVEL_LABELS[lvIds[i] - 1];
            }
            final int[] lv = {cfg.level};
            StepperRow.buildChoice(act, container, "题目范围", lv, lvIds, lvLabels, tv, new Runnable() {
                public void run() {
                    Config c = Config.loadLocal(act);
                    // The level choice is saved without alignLevel, because its options come from
                    // the level ids of the loaded stage.
                    c.level = lv[0];
                    c.saveLocal(act);
                }
            });
        } else {
            // Subjects without levels get a read-only note stating that questions follow the
            // stage.
            TextView note = new TextView(act);
            note.setText("题目范围：" + cfg.stageLabel() + "（按学段出题）");
            note.setTextSize(Design.fsCaption(tv));
            note.setTextColor(0xFF9FB3C8);
            note.setPadding(0, Design.dp(act, 4), 0, Design.dp(act, 8));
            container.addView(note);
        }

        final int[] diff = {cfg.difficulty};
        // Difficulty is bounded to 1–5. Question count below is bounded to 1–20.
        StepperRow.build(act, container, "难度系数", diff, 1, 5, false, " 档", tv, new Runnable() {
            public void run() {
                Config c = Config.loadLocal(act);
                c.difficulty = diff[0];
                c.saveLocal(act);
            }
        });

        final int[] cnt = {cfg.questionCount};
        StepperRow.build(act, container, "每次答题量", cnt, 1, 20, false, " 道", tv, new Runnable() {
            public void run() {
                Config c = Config.loadLocal(act);
                c.questionCount = cnt[0];
                c.saveLocal(act);
            }
        });
    }

    /**
     * 题目参数紧凑两栏布局：
     * 行1：题目类型|学段，行2：难度系数|每次题量，行3：题目范围。
     */
    public static void addLocalParamRowsCompact(final Activity act, LinearLayout container) {
        // This is the same editing logic as addLocalParamRows but laid out in two-column rows, and
        // it takes no tv flag. Each callback still reloads, sets one field and saves.
        final Config cfg = Config.loadLocal(act);

        // 行1：题目类型 ｜ 学段
        LinearLayout r1 = new LinearLayout(act);
        r1.setOrientation(LinearLayout.HORIZONTAL);
        r1.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(r1);
        final int[] sub = {cfg.subject};
        LinearLayout c1 = new LinearLayout(act);
        c1.setOrientation(LinearLayout.VERTICAL);
        StepperRow.buildChoiceCell(act, c1, "题目类型", sub, new int[]{1, 2, 3, 4, 5, 6},
                Config.SUBJECT_LABELS, new Runnable() {
            public void run() {
                Config c = Config.loadLocal(act);
                c.subject = sub[0];
                alignLevel(c);
                c.saveLocal(act);
            }
        });
        // TVLayout.col(container) supplies the per-column layout params that split the row.
        r1.addView(c1, TVLayout.col(container));
        final int[] stg = {cfg.stage};
        LinearLayout c2 = new LinearLayout(act);
        c2.setOrientation(LinearLayout.VERTICAL);
        StepperRow.buildChoiceCell(act, c2, "学　　段", stg, new int[]{1, 2, 3, 4},
                Config.STAGE_LABELS, new Runnable() {
            public void run() {
                Config c = Config.loadLocal(act);
                c.stage = stg[0];
                alignLevel(c);
                c.saveLocal(act);
            }
        });
        r1.addView(c2, TVLayout.col(container));

        // 行2：难度系数 ｜ 每次答题量
        LinearLayout r2 = new LinearLayout(act);
        r2.setOrientation(LinearLayout.HORIZONTAL);
        r2.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(r2);
        final int[] diff = {cfg.difficulty};
        LinearLayout c3 = new LinearLayout(act);
        c3.setOrientation(LinearLayout.VERTICAL);
        // The cell variant of the stepper omits the tv size flag but keeps the same bounds and
        // suffix as the full row.
        StepperRow.buildCell(act, c3, "难度系数", diff, 1, 5, false, " 档", new Runnable() {
            public void run() {
                Config c = Config.loadLocal(act);
                c.difficulty = diff[0];
                c.saveLocal(act);
            }
        });
        r2.addView(c3, TVLayout.col(container));
        final int[] cnt = {cfg.questionCount};
        LinearLayout c4 = new LinearLayout(act);
        c4.setOrientation(LinearLayout.VERTICAL);
        StepperRow.buildCell(act, c4, "每次题量", cnt, 1, 20, false, " 道", new Runnable() {
            public void run() {
                Config c = Config.loadLocal(act);
                c.questionCount = cnt[0];
                c.saveLocal(act);
            }
        });
        r2.addView(c4, TVLayout.col(container));

        // 行3：题目范围
        if (Config.subjectHasLevels(cfg.subject)) {
            int[] lvIds = Config.levelsOfStage(cfg.stage);
            String[] lvLabels = new String[lvIds.length];
            for (int i = 0; i < lvIds.length; i++) {
                lvLabels[i] = Config.LEVEL_LABELS[lvIds[i] - 1];
            }
            final int[] lv = {cfg.level};
            LinearLayout c5 = new LinearLayout(act);
            c5.setOrientation(LinearLayout.VERTICAL);
            StepperRow.buildChoiceCell(act, c5, "题目范围", lv, lvIds, lvLabels, new Runnable() {
                public void run() {
                    Config c = Config.loadLocal(act);
                    c.level = lv[0];
                    c.saveLocal(act);
                }
            });
            container.addView(c5);
        } else {
            // TVLayout.note replaces the hand-built TextView used by the full layout.
            TVLayout.note(container, "题目范围：" + cfg.stageLabel() + "（按学段出题）", 0xFF9FB3C8);
        }
    }

    /** 校正 level 与 stage 对应 */
    static void alignLevel(Config c) {
        // A null config is ignored, so callers need not check it.
        if (c == null) return;
        try {
            // If the level's stage differs from c.stage, the level resets to the first level of
            // that stage. For example, with stage 2 and a stage-1 level, it becomes
            // levelsOfStage(2)[0].
            if (Config.stageOfLevel(c.level) != c.stage) {
                c.level = Config.levelsOfStage(c.stage)[0];
            }
        } catch (Throwable ignore) {}
    }

    /* ===================== 规则总览 ===================== */

    /**
     * 规则面板：从任务集生成只读卡片；tv 用于按平台过滤任务，big 控制卡片尺寸。
     */
    public static void addRulePanel(LinearLayout container, Config cfg, TaskSet set, boolean tv, boolean big) {
        // big sizes the card and rows, while tv is used only to filter tasks.
        LinearLayout card = Design.card(container, big);
        // A null set is shown with the label for mode 0.
        Design.row(card, "组合方式", TaskSet.modeLabel(set == null ? TaskSet.MODE_SINGLE : set.mode), big);
        if (set == null) {
            // 兜底：无任务集时按 config 显示
            Design.row(card, "答题解锁", "答题解锁 · " + cfg.questionCount + "题答对" + cfg.passRequired + "题", big);
            Design.row(card, "定时解锁", "定时解锁 · 每 " + cfg.intervalMin + " 分钟自动放行", big);
        } else {
            // Task ids 1–4 are listed in fixed order. An id is skipped when the platform does not
            // support it or the set has no such task.
            int[] ids = {TaskType.QUIZ, TaskType.TIMED, TaskType.WALK, TaskType.ACTION};
            for (int id : ids) {
                // 按平台过滤不支持的任务
                if (!TaskType.supportedOn(id, tv)) continue;
                Task t = set.find(id);
                if (t == null) continue;
                Design.row(card, TaskType.label(id), taskSummary(t, id), big);
            }
        }
        // An interval of zero or less reads as no popup.
        Design.row(card, "弹窗间隔", cfg.intervalMin <= 0 ? "不弹窗" : "每 " + cfg.intervalMin + " 分钟", big);
    }

    /**
     * The text is the enabled state plus an id-specific detail, and missing parameters fall back
     * to defaults. For example, an enabled id 1 task with no params gives "已启用 · 5 题答对 3 题". Ids
     * outside 1–4 get only the "已启用 · " or "未启用 · " prefix.
     */
    public static String taskSummary(Task t, int id) {
        StringBuilder sb = new StringBuilder();
        sb.append(t.enabled ? "已启用" : "未启用").append(" · ");
        switch (id) {
            case TaskType.QUIZ:
                sb.append(t.intParam("question_count", 5)).append(" 题答对 ")
                        .append(t.intParam("pass_required", 3)).append(" 题");
                break;
            case TaskType.TIMED:
                sb.append("每 ").append(t.intParam("duration_min", 30)).append(" 分钟自动放行");
                break;
            case TaskType.WALK:
                sb.append("目标 ").append(t.intParam("step_goal", 3000)).append(" 步");
                break;
            case TaskType.ACTION:
                sb.append(TaskType.actionLabel(t.intParam("action_id", 1)))
                        .append(" ").append(t.intParam("action_count", 30)).append(" 次");
                break;
        }
        return sb.toString();
    }

    // 委托给 Design 的简便入口
    public static LinearLayout card(LinearLayout c, boolean big) {
        // This is a thin pass-through so callers can build cards through Panels.
        return Design.card(c, big);
    }

    public static TextView row(LinearLayout card, String k, String v, int _kw, boolean big) {
        // The row is built by Design.row from the key, value and big flag.
        return Design.row(card, k, v, big);
    }

    public static TextView note(LinearLayout c, String t, int textSize, int color) {
        // Font size and color pass through to Design.note unchanged.
        return Design.note(c, t, textSize, color);
    }
}
