/*
 * Builds the unlock-settings screen into a host layout and edits two unlock tasks (type 1 is the
 * quiz and type 2 is the timed unlock), their combination mode, and a few Config values. reload()
 * fills the shared tasks and config fields from storage. build() clears the host and draws either
 * the TV or the phone layout from those fields. Every control edits the fields in place and then
 * calls changed(), which saves at once only when the view was created as immediate. Otherwise the
 * owner must call save() itself. Controls that change which sections exist call build() again, so
 * the whole screen is redrawn from the current state.
 */
package com.quiz.tv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 「解锁配置」核心视图：多解锁组合 + 题目清单 + 答题参数 + 定时解锁设置。
 * <p>
 * 版式按设备切换（Design / TVLayout）。
 * <ul>
 *   <li>答题解锁与时间解锁可单独启用；两个都启用时再选组合方式。</li>
 *   <li>题目清单里【只显示】答题几对几放行的概要 + 时间解锁的周期；
 *       题目范围 / 难度 / 题量 等参数不在这里改，统一在下面的答题参数里改。</li>
 *   <li>定时解锁带 -/+ 的放行间隔在「定时解锁设置」里。</li>
 * </ul>
 */
public class UnlockConfigView {

    private final Activity act;
    private final LinearLayout host;
    /**
     * When immediate is true, every edit is saved straight away through changed(). When it is
     * false, edits stay in memory until save() is called.
     */
    private final boolean touch, tvMode, immediate;
    private final Runnable onQuizNow;
    /**
     * Holds the same object as act and is used as the Context for every dp conversion.
     */
    private final Context selfCtx;

    /**
     * Replaced as a whole by reload(). The callbacks keep reading these fields, so a reload
     * followed by build() shows the newly loaded state.
     */
    private TaskSet tasks;
    private Config config;

    public UnlockConfigView(Activity act, LinearLayout host,
                            boolean touch, boolean tvMode,
                            boolean immediate, Runnable onQuizNow) {
        this.act = act;
        this.host = host;
        this.touch = touch;
        this.tvMode = tvMode;
        this.immediate = immediate;
        this.onQuizNow = onQuizNow;
        this.selfCtx = act;
        // Loads state at construction so build() can be called right after the view is created.
        reload();
    }

    /** 重新从存储载入规则与配置。 */
    public void reload() {
        // Any Throwable while loading, including an Error, falls back to the default task set. A
        // broken stored file therefore still gives a usable screen instead of a crash.
        try { tasks = TaskStore.load(act); } catch (Throwable e) { tasks = TaskStore.defaultSet(act); }
        try { config = Config.load(act); } catch (Throwable e) { config = new Config(); }
    }

    public TaskSet taskSet() { return tasks; }

    /** 保存配置与规则到本地。 */
    public void save() {
        // Config is saved before the tasks. A failure in either one is only logged and not
        // rethrown, so the caller is never told that saving failed.
        try {
            if (config != null) config.save(act);
            if (tasks != null) {
                // The task set is sanitized and its mode is applied before it is written, so the
                // stored set always matches the current mode. The "local" argument is passed along
                // as the origin of this save.
                tasks.sanitize();
                tasks.applyMode();
                TaskStore.save(act, tasks, TaskStore.SOURCE_LOCAL);
            }
        } catch (Throwable e) { Log.e("QuizGuard", "保存解锁任务失败", e); }
    }

    /** 构建界面。 */
    public void build() {
        // Clears the host first so that repeated build() calls replace the screen instead of
        // stacking copies of it.
        host.removeAllViews();
        if (tvMode) buildTv();
        else        buildPhone();
    }

    // =========================================================
    //  TV 模式版式
    // =========================================================

    private void buildTv() {
        // Both tasks are looked up once and captured by the callbacks below. Either one may be
        // null, and every use checks for that.
        final Task quiz = task(TaskType.QUIZ);
        final Task timed = task(TaskType.TIMED);
        final boolean qOn = (quiz != null && quiz.enabled);
        final boolean tOn = (timed != null && timed.enabled);

        // ---- 组合方式：小标签 + chips + 状态 ----
        LinearLayout comb = new LinearLayout(act);
        comb.setOrientation(LinearLayout.HORIZONTAL);
        comb.setGravity(Gravity.CENTER_VERTICAL);
        host.addView(comb);
        TextView combTag = new TextView(act);
        combTag.setText("组合方式");
        combTag.setTextSize(TVLayout.fsHead());
        combTag.setTextColor(0xFFFFD166);
        combTag.setIncludeFontPadding(false);
        comb.addView(combTag);
        TVLayout.chip(act, comb, "答题解锁", qOn, new Runnable() {
            @Override public void run() { toggleTask(TaskType.QUIZ); }
        });
        TVLayout.chip(act, comb, "时间解锁", tOn, new Runnable() {
            @Override public void run() { toggleTask(TaskType.TIMED); }
        });
        // Mode chips are shown only when both tasks are enabled. As modeDesc spells out, 0 follows
        // only the first method, 1 passes when either is done, and 2 needs both.
        if (qOn && tOn) {
            for (final int m : new int[]{ TaskSet.MODE_SINGLE, TaskSet.MODE_ANY, TaskSet.MODE_ALL }) {
                TVLayout.chip(act, comb, TaskSet.modeShort(m), tasks.mode == m, new Runnable() {
                    @Override public void run() {
                        // The order matters. The mode is stored and applied before saving, and
                        // build() redraws the chips with the new selection before the toast
                        // confirms the change.
                        tasks.mode = m; tasks.applyMode(); changed(); build();
                        toast("组合方式已切换为「" + TaskSet.modeLabel(m) + "」");
                    }
                });
            }
        }
        String src = "";
        // If the source label cannot be read, src stays empty and the status text simply ends with
        // " · ".
        try { src = TaskStore.sourceLabel(act); } catch (Throwable ignore) { }
        TextView attr = new TextView(act);
        attr.setText(TaskSet.modeLabel(tasks.mode) + " · " + src);
        attr.setTextSize(TVLayout.fsNote());
        attr.setTextColor(0xFFD7E3EF);
        attr.setIncludeFontPadding(false);
        attr.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // A width of 0 with weight 1 makes the status text take all remaining row width. Its right
        // gravity then pushes it to the far end after the chips.
        comb.addView(attr, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // ---- 任务清单：两个同色窄卡片并排（只显概要） ----
        final TextView[] qT = new TextView[]{ null };
        final TextView[] tT = new TextView[]{ null };
        TVLayout.head(host, "任务清单");
        LinearLayout taskRow = TVLayout.twoCols(host);
        LinearLayout qCard = TVLayout.card(taskRow);
        LinearLayout tCard = TVLayout.card(taskRow);
        // Replaces the layout params of both cards so the two columns get the same column params.
        taskRow.getChildAt(0).setLayoutParams(TVLayout.col(taskRow));
        taskRow.getChildAt(1).setLayoutParams(TVLayout.col(taskRow));
        if (quiz != null && quiz.enabled) {
            // Uses 5 and 3 when the parameters are missing, which gives the title "答题解锁 · 5 题答对 3
            // 题".
            qT[0] = TVLayout.cardTitle(qCard,
                    "答题解锁 · " + quiz.intParam("question_count", 5) + " 题答对 "
                    + quiz.intParam("pass_required", 3) + " 题", Color.WHITE);
        } else {
            TVLayout.cardTitle(qCard, "答题解锁（未启用）", 0xFF9FB3C8);
            TVLayout.note(qCard, "在上方「组合方式」里勾选即可启用。", 0xFF9FB3C8);
        }
        if (timed != null && timed.enabled) {
            tT[0] = TVLayout.cardTitle(tCard,
                    "定时解锁 · 每 " + timed.intParam("duration_min", 30) + " 分钟自动放行", Color.WHITE);
        } else {
            TVLayout.cardTitle(tCard, "时间解锁（未启用）", 0xFF9FB3C8);
            TVLayout.note(tCard, "在上方「组合方式」里勾选即可启用。", 0xFF9FB3C8);
        }

        // ---- 答题参数（紧凑版式） ----
        TVLayout.head(host, "答题参数");
        // The first callback handles plain value edits: it saves if needed and updates the card
        // titles in place without a rebuild. The second callback redraws the whole screen.
        AnswerParams.rowsCompact(act, host, config, quiz, new Runnable() {
            @Override public void run() {
                changed();
                refreshTitles(qT, tT, quiz, timed);
            }
        }, new Runnable() {
            @Override public void run() { build(); }   // 需要时重建整个界面
        });

        // ---- 定时解锁设置（两列：弹题间隔 / 放行间隔） ----
        TVLayout.head(host, "定时解锁设置");
        LinearLayout st = TVLayout.twoCols(host);
        // Seeds the stepper with 30 when config is null. This callback writes config straight to
        // storage, whatever the immediate flag says.
        final int[] intervalMin = new int[]{ config == null ? 30 : config.intervalMin };
        LinearLayout c1 = new LinearLayout(act);
        c1.setOrientation(LinearLayout.VERTICAL);
        // The popup interval steps between 0 and 240 minutes.
        StepperRow.buildCell(act, c1, "弹题间隔", intervalMin, 0, 240, false, " 分", new Runnable() {
            @Override public void run() { if (config != null) { config.intervalMin = intervalMin[0]; config.save(act); } }
        });
        st.addView(c1, TVLayout.col(host));
        // The release-interval cell depends on the timed task existing, not on it being enabled.
        // The 1 to 1440 minute range goes up to one day.
        if (timed != null) {
            final int[] durationMin = new int[]{ timed.intParam("duration_min", 30) };
            LinearLayout c2 = new LinearLayout(act);
            c2.setOrientation(LinearLayout.VERTICAL);
            StepperRow.buildCell(act, c2, "放行间隔", durationMin, 1, 1440, false, " 分", new Runnable() {
                @Override public void run() {
                    timed.setInt("duration_min", durationMin[0]);
                    changed();
                    // The title is updated live only when the enabled card exists. If timed is
                    // disabled, tT[0] is null and only the stored value changes.
                    if (tT[0] != null) tT[0].setText("定时解锁 · 每 " + timed.intParam("duration_min", 30) + " 分钟自动放行");
                }
            });
            st.addView(c2, TVLayout.col(host));
        }
    }

    /** 答题参数变更后刷新任务卡片标题（显示新概要）。 */
    private void refreshTitles(TextView[] qT, TextView[] tT, Task quiz, Task timed) {
        // Each title is rewritten only when both its view and its task exist, using the same
        // defaults as when the cards were built.
        if (qT[0] != null && quiz != null)
            qT[0].setText("答题解锁 · " + quiz.intParam("question_count", 5) + " 题答对 "
                    + quiz.intParam("pass_required", 3) + " 题");
        if (tT[0] != null && timed != null)
            tT[0].setText("定时解锁 · 每 " + timed.intParam("duration_min", 30) + " 分钟自动放行");
    }

    // =========================================================
    //  手机模式版式
    // =========================================================

    private void buildPhone() {
        // The phone sections are added in this fixed order, top to bottom, and each one appends
        // its views to host.
        addCombinationSection();
        addTaskListSection();
        addAnswerParamsSection();
        addTimedSection();
    }

    private void addAnswerParamsSection() {
        host.addView(head("电视答题参数"));
        host.addView(note("这些参数随「同步到电视」推给电视：题目范围、难度、档次、题量都在这里改。", Design.fsCaption(touch), 0xFF9FB3C8));
        // Passes task(TaskType.QUIZ), which may be null. Value edits go through changed(), and
        // structural edits trigger a full rebuild.
        AnswerParams.rows(act, host, touch, config, task(TaskType.QUIZ),
                new Runnable() { @Override public void run() { changed(); } },
                new Runnable() { @Override public void run() { build(); } });
    }

    // ---- 组合方式 ----

    private void addCombinationSection() {
        host.addView(head("组合方式"));
        host.addView(note("可以只启用一种，也可以两种同时启用；两种都启用时可再选组合方式。", Design.fsCaption(touch), 0xFF9FB3C8));
        final Task quiz = task(TaskType.QUIZ);
        final Task timed = task(TaskType.TIMED);
        // 两个「是否启用」开关
        LinearLayout qtRow = new LinearLayout(act);
        qtRow.setOrientation(LinearLayout.HORIZONTAL);
        qtRow.setGravity(Gravity.CENTER);
        qtRow.addView(selBtn("答题解锁", quiz != null && quiz.enabled, new Runnable() {
            @Override public void run() { toggleTask(TaskType.QUIZ); }
        }));
        qtRow.addView(selBtn("时间解锁", timed != null && timed.enabled, new Runnable() {
            @Override public void run() { toggleTask(TaskType.TIMED); }
        }));
        host.addView(qtRow);

        // 只有两个都启用才需要组合方式
        boolean both = (quiz != null && quiz.enabled) && (timed != null && timed.enabled);
        if (both) {
            LinearLayout modeRow = new LinearLayout(act);
            modeRow.setOrientation(LinearLayout.HORIZONTAL);
            modeRow.setGravity(Gravity.CENTER);
            for (final int m : new int[]{ TaskSet.MODE_SINGLE, TaskSet.MODE_ANY, TaskSet.MODE_ALL }) {
                modeRow.addView(selBtn(TaskSet.modeShort(m), tasks.mode == m, new Runnable() {
                    @Override public void run() {
                        tasks.mode = m; tasks.applyMode(); changed(); build();
                        toast("组合方式已切换为「" + TaskSet.modeLabel(m) + "」");
                    }
                }));
            }
            host.addView(modeRow);
        }
        // This is shown even when only one task is on, and in that case it reports the mode that
        // is currently stored.
        host.addView(note("当前：" + TaskSet.modeLabel(tasks.mode) + " —— " + modeDesc(tasks.mode),
                Design.fsCaption(touch), 0xFF9FB3C8));
        try {
            // The source line turns white only when the stored source is "sync". If reading the
            // source throws, the line is left out.
            host.addView(note("规则来源：" + TaskStore.sourceLabel(act), Design.fsCaption(touch),
                    TaskStore.SOURCE_SYNC.equals(TaskStore.source(act)) ? Color.WHITE : 0xFF9FB3C8));
        } catch (Throwable ignore) { }
    }

    /**
     * Any mode other than 1 or 2, including unknown values, is described as first-method-only.
     */
    private String modeDesc(int mode) {
        switch (mode) {
            case TaskSet.MODE_ANY: return "任意完成一个就放行";
            case TaskSet.MODE_ALL: return "两个都完成才放行";
            default: return "只按第一个解锁方式放行";
        }
    }

    /** 切换某个解锁方式的启用状态。 */
    private void toggleTask(int type) {
        // Unknown types do nothing. Turning a task off resets the mode to 0; turning a second one
        // on in mode 0 switches to 1, since mode 0 would turn it straight off again. The change is
        // then applied, saved if immediate, and the screen is redrawn.
        Task t = task(type);
        if (t == null) return;
        t.enabled = !t.enabled;
        // 关掉一个后组合方式无意义，回到只按第一个解锁方式；单选下再开第二个改为任意完成
        if (!t.enabled) tasks.mode = TaskSet.MODE_SINGLE;
        else if (tasks.mode == TaskSet.MODE_SINGLE && tasks.enabledTasks().size() > 1) tasks.mode = TaskSet.MODE_ANY;
        tasks.applyMode();
        changed();
        build();
    }

    // ---- 任务清单：只显示概要 ----

    private void addTaskListSection() {
        host.addView(head("任务清单"));
        // Records whether any card was added, so a warning appears when both tasks are off or
        // missing.
        boolean any = false;
        Task q = task(TaskType.QUIZ);
        if (q != null && q.enabled) {
            // Uses the same title format and defaults as the TV cards, so both layouts show the
            // same summary.
            taskCard("答题解锁 · " + q.intParam("question_count", 5) + " 题答对 " + q.intParam("pass_required", 3) + " 题", q);
            any = true;
        }
        Task t = task(TaskType.TIMED);
        if (t != null && t.enabled) {
            taskCard("定时解锁 · 每 " + t.intParam("duration_min", 30) + " 分钟自动放行", t);
            any = true;
        }
        if (!any) {
            host.addView(note("当前没有启用任何解锁方式 —— 电视不会弹题，也不会自动放行。请在上面「组合方式」里勾选至少一种。",
                    Design.fsCaption(touch), 0xFFFFD166));
        }
    }

    /** 一张只显示概要的卡片；题目细节请在「电视答题参数」里改。 */
    private LinearLayout taskCard(String title, Task t) {
        // The card comes from Design.card, and the title, the task's own describe() text and a
        // type-specific hint are stacked into it. Tasks whose type is not 1 or 2 get no hint.
        LinearLayout card = Design.card(host, touch);
        TextView tv = new TextView(act);
        tv.setText(title);
        tv.setTextSize(Design.fsBody(touch));
        tv.setTextColor(Color.WHITE);
        card.addView(tv);
        TextView desc = new TextView(act);
        desc.setText(t.describe());
        desc.setTextSize(Design.fsCaption(touch));
        desc.setTextColor(Color.parseColor("#8ecae6"));
        desc.setPadding(0, Design.dp(selfCtx, 4), 0, 0);
        card.addView(desc);
        if (t.type == TaskType.QUIZ) {
            TextView hint = new TextView(act);
            hint.setText("题目范围 / 难度 / 题量在下面「电视答题参数」里改。");
            hint.setTextSize(Design.fsCaption(touch));
            hint.setTextColor(Color.parseColor("#8ecae6"));
            hint.setPadding(0, Design.dp(selfCtx, 6), 0, 0);
            card.addView(hint);
        } else if (t.type == TaskType.TIMED) {
            TextView hint = new TextView(act);
            hint.setText("放行间隔在下面的「定时解锁设置」里改，这里不重复设置。");
            hint.setTextSize(Design.fsCaption(touch));
            hint.setTextColor(Color.parseColor("#8ecae6"));
            hint.setPadding(0, Design.dp(selfCtx, 6), 0, 0);
            card.addView(hint);
        }
        return card;
    }

    // ---- 定时解锁设置（手机模式） ----

    private void addTimedSection() {
        host.addView(head("定时解锁设置"));
        host.addView(note("时间按 1 分钟为单位增减：点一下调 1 分钟，按住不放可连续调整。",
                Design.fsCaption(touch), 0xFF9FB3C8));
        // In the phone layout the interval label notes that 0 means no quiz popups. Its callback
        // saves config right away, just like the TV cell.
        final int[] intervalMin = new int[]{ config == null ? 30 : config.intervalMin };
        StepperRow.build(act, host, "自动解锁时间（0 = 不弹题）", intervalMin, 0, 240, false, " 分钟", touch,
                new Runnable() { @Override public void run() { if (config != null) { config.intervalMin = intervalMin[0]; config.save(act); } } });
        final Task timed = task(TaskType.TIMED);
        // Without a timed task there is no value to edit, so a note replaces the stepper.
        if (timed != null) {
            final int[] durationMin = new int[]{ timed.intParam("duration_min", 30) };
            StepperRow.build(act, host, "定时解锁放行间隔（分钟）", durationMin, 1, 1440, false, " 分钟", touch,
                    new Runnable() {
                        @Override public void run() { timed.setInt("duration_min", durationMin[0]); changed(); }
                    });
        } else {
            host.addView(note("当前没有启用「时间解锁」，暂时不用设置放行间隔。", Design.fsCaption(touch), 0xFF9FB3C8));
        }
    }

    // =========================================================
    //  小部件
    // =========================================================

    /** 可选中的按钮：选中时带 ✔ 前缀与高亮底色。 */
    private Button selBtn(String label, final boolean selected, final Runnable onClick) {
        // The selected state is fixed when the button is made. To change it, the screen is rebuilt
        // rather than updating the button.
        final Button b = new Button(act);
        b.setText(selected ? "✔ " + label : label);
        b.setTextSize(Design.fsBody(touch));
        b.setAllCaps(false);
        b.setTextColor(selected ? Color.parseColor("#3d2c00") : Color.WHITE);
        b.setGravity(Gravity.CENTER);
        b.setPadding(Design.dp(selfCtx, touch ? 16 : 20), Design.dp(selfCtx, touch ? 10 : 12),
                     Design.dp(selfCtx, touch ? 16 : 20), Design.dp(selfCtx, touch ? 10 : 12));
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        // Each focus change repaints the background. A selected button keeps its yellow fill and
        // only changes stroke width (4 when focused, 2 when not). An unselected button turns green
        // while it has focus.
        b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean has) {
                try {
                    GradientDrawable gd = new GradientDrawable();
                    gd.setCornerRadius(Design.dp(selfCtx, 14));
                    if (selected) {
                        gd.setColor(0xFFFFD166);
                        gd.setStroke(has ? 4 : 2, Color.WHITE);
                        ((TextView) v).setTextColor(Color.parseColor("#3d2c00"));
                    } else {
                        if (has) {
                            gd.setColor(0xFF06D6A0);
                            gd.setStroke(Design.dp(selfCtx, 3), Color.WHITE);
                            ((TextView) v).setTextColor(Color.parseColor("#0d1b2a"));
                        } else {
                            gd.setColor(0xFF2A5580);
                            gd.setStroke(Design.dp(selfCtx, 2), 0x33FFFFFF);
                            ((TextView) v).setTextColor(Color.WHITE);
                        }
                    }
                    v.setBackground(gd);
                } catch (Throwable ignore) { }
            }
        });
        b.setOnClickListener(new View.OnClickListener() {
            // A null onClick makes the button do nothing when clicked.
            @Override public void onClick(View v) { if (onClick != null) onClick.run(); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(6, 4, 6, 4);
        b.setLayoutParams(lp);
        // Paints the unfocused look in a later UI-thread pass, after the button has been returned
        // and added. The initial look is set here because the focus listener only runs when focus
        // changes.
        b.post(new Runnable() { @Override public void run() {
            try {
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(Design.dp(selfCtx, 14));
                gd.setColor(selected ? 0xFFFFD166 : 0xFF2A5580);
                gd.setStroke(Design.dp(selfCtx, 2), selected ? Color.WHITE : 0x33FFFFFF);
                b.setBackground(gd);
                b.setTextColor(selected ? Color.parseColor("#3d2c00") : Color.WHITE);
            } catch (Throwable ignore) { }
        }});
        return b;
    }

    /**
     * Works like selBtn without a selected state: the given normalColor is used when unfocused and
     * green when focused, and the same deferred first paint is done here.
     */
    private Button btn(final String label, final int normalColor) {
        final Button b = new Button(act);
        b.setText(label);
        b.setTextSize(Design.fsBody(touch));
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setPadding(Design.dp(selfCtx, touch ? 18 : 24), Design.dp(selfCtx, touch ? 12 : 14),
                     Design.dp(selfCtx, touch ? 18 : 24), Design.dp(selfCtx, touch ? 12 : 14));
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean has) {
                try {
                    GradientDrawable gd = new GradientDrawable();
                    gd.setCornerRadius(Design.dp(selfCtx, 14));
                    if (has) {
                        gd.setColor(0xFF06D6A0);
                        gd.setStroke(Design.dp(selfCtx, 3), Color.WHITE);
                        ((TextView) v).setTextColor(Color.parseColor("#0d1b2a"));
                    } else {
                        gd.setColor(normalColor);
                        gd.setStroke(Design.dp(selfCtx, 2), 0x33FFFFFF);
                        ((TextView) v).setTextColor(Color.WHITE);
                    }
                    v.setBackground(gd);
                } catch (Throwable ignore) { }
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(8, 4, 8, 4);
        b.setLayoutParams(lp);
        b.post(new Runnable() { @Override public void run() {
            try {
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(Design.dp(selfCtx, 14));
                gd.setColor(normalColor);
                gd.setStroke(Design.dp(selfCtx, 2), 0x33FFFFFF);
                b.setBackground(gd);
            } catch (Throwable ignore) { }
        }});
        return b;
    }

    private TextView head(String s) {
        TextView t = new TextView(act);
        t.setText(s);
        // Headlines use Design's headline size for the current touch mode, with dp padding above
        // and below.
        t.setTextSize(Design.fsHeadline(touch));
        t.setTextColor(0xFFFFD166);
        t.setPadding(0, Design.dp(selfCtx, 12), 0, Design.dp(selfCtx, 8));
        return t;
    }

    /**
     * The size is passed to setTextSize, so it is read as scaled pixels. Each note keeps 10 dp of
     * space below it.
     */
    private TextView note(String s, int size, int color) {
        TextView t = new TextView(act);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setPadding(0, 0, 0, Design.dp(selfCtx, 10));
        return t;
    }

    private Task task(int type) {
        // Returns null when tasks is null, when no task has that type, or when the lookup throws.
        // Callers must therefore check for null.
        try { return tasks == null ? null : tasks.find(type); } catch (Throwable e) { return null; }
    }

    private void changed() {
        // Saves on every edit only in immediate mode, and otherwise does nothing.
        if (immediate) save();
    }

    private void toast(String s) {
        // Errors from showing a toast are ignored so a failed message never stops the change that
        // caused it.
        try { Toast.makeText(act, s, Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) { }
    }
}
