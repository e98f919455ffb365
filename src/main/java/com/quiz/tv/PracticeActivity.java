/*
 * Runs a stand-alone quiz screen. onCreate reads saved parameters, then startQuiz draws a batch,
 * filters it through the per-round repeat limit and loads the HTML from PracticePage into a
 * WebView; the batch comes from QuizBank, or from CustomBank for subject 6. The page calls back
 * through the AndroidQuizBridge object: submitAnswers grades against the stored batch and pushes a
 * result object into renderResult, nextBatch draws a fresh batch in the same round, and
 * exitToVideo closes the activity. After grading, at most one ad banner is mounted per batch, and
 * it is cleared when the next batch is requested. A setup screen edits subject, stage, grade,
 * difficulty and count and saves them to local preferences.
 */
package com.quiz.tv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quiz.tv.ad.AdBanner;
import com.quiz.tv.ad.AdManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * 观学宝 · 独立答题模式 Activity。
 *
 * <p>题目由 {@link QuizBank} 本地生成（或取自 {@link CustomBank} 自定义错题库），
 * 整套答题界面由 {@link PracticePage} 渲染进 WebView，交卷后在原生侧本地判卷并回传成绩。
 *
 * <p>前置设置页 {@link #showSetup()}：学科/学段/年级学期/难度/题量，改动存到本地偏好。
 */
public class PracticeActivity extends Activity {

    /**
     * Log tag shared by every message this activity writes.
     */
    private static final String TAG = "QuizGuard";

    /**
     * Held as a plain Context so the anonymous listeners below can pass it to Design.dp without
     * qualifying the outer instance.
     */
    private final Context selfCtx = this;

    /**
     * Vertical top-level container; both the setup screen and the quiz screen clear it with
     * removeAllViews and rebuild their content inside it.
     */
    private LinearLayout root;
    /**
     * Recreated on every startQuiz; the bridge, the result grading and the banner code all reach
     * the current page through this field.
     */
    private WebView web;
    // 答题页 WebView 容器：TV 模式下结果页底部广告横幅盖在它底部。
    private FrameLayout webContainer;
    // 结果页当前挂载的底部广告横幅（一次交卷只挂一次）；换一批时移除。
    private View resultBannerView;
    /**
     * Limits attachResultBanner to one banner per submission; only removeResultBanner resets it,
     * which happens when the page asks for another batch or the user closes the banner.
     */
    private boolean resultBannerShown = false;

    /** 换一批或关闭横幅时移除结果页底横幅，并把页面预留的广告位归零。 */
    private void removeResultBanner() {
        // Detaches the banner from whichever parent holds it, the WebView container on TV or root
        // on touch screens. Clearing the reference makes a pending mountBanner callback bail out.
        // The method then re-arms the one-banner flag and tells the page to shrink its reserved ad
        // space to zero; errors are swallowed so that drawing the next batch is never blocked.
        try {
            if (resultBannerView != null) {
                if (resultBannerView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) resultBannerView.getParent()).removeView(resultBannerView);
                }
                resultBannerView = null;
            }
            resultBannerShown = false;
            // evaluateJavascript must run on the UI thread, which is why nextBatch posts this
            // method through runOnUiThread.
            if (web != null) web.evaluateJavascript("adReserve(0)", null);
        } catch (Throwable ignored) {}
    }

    // 前置设置
    private int subject = 2;
    /**
     * These defaults only matter until loadPracticeParams overwrites them from Config in onCreate.
     */
    private int stage = 2;
    private int level = 9;
    private int difficulty = 3;
    private int count = 5;

    /**
     * Set once in onCreate. It chooses between touch cards with minus and plus buttons and
     * remote-control rows driven by D-pad keys, and it also decides where the result banner is
     * mounted.
     */
    private boolean touchMode = false;

    // 当前正在答/已交卷的这批题（交卷判分要用它的 answerIndex）
    private QuizBank.Q[] batch = new QuizBank.Q[0];

    // 本轮练习「防重复出题」：记录本轮已出过的题（以 text 作键）。
    private final Set<String>          practiceServed  = new HashSet<String>();
    /** 本轮每道题已出现的次数（以 text 作键）。 */
    private final Map<String, Integer> practiceAttempts = new HashMap<String, Integer>();
    /** 单轮内每题最多出现次数。 */
    private static final int PRACTICE_MAX_ATTEMPT = 2;
    /**
     * Set when startQuiz loads the page; onSubmit measures elapsed whole seconds from it.
     * nextBatch does not reset it, so the time keeps counting across batches of one round.
     */
    private long startAt = 0L;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // AppCtx.init runs before any Config or QuizBank call below.
        AppCtx.init(this);

        // 取一次参数，顺便解析触屏形态存到 touchMode。
        Config c = localParams();
        // One parameter read serves both the touch-mode decision and the practice defaults.
        touchMode = DeviceMode.isTouch(this, c.uiMode);
        loadPracticeParams(c);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0d1b2a);
        // Padding is in raw pixels and smaller in touch mode.
        root.setPadding(touchMode ? 24 : 40, touchMode ? 20 : 30, touchMode ? 24 : 40, touchMode ? 20 : 30);
        setContentView(root);

        // The quiz page is built at once with the loaded parameters; the setup screen is not shown
        // first.
        startQuiz();
    }

    // ==================== 持久化 ====================

    /** 取本次启动的有效参数；优先本地参数，取不到则退回 Config.load。 */
    private Config localParams() {
        Config c;
        // Any throwable from loadLocal, checked or unchecked, falls back to Config.load.
        try { c = Config.loadLocal(this); }
        catch (Throwable ignored) { c = Config.load(this); }
        return c;
    }

    /** 从配置读初值并校正。 */
    private void loadPracticeParams(Config c) {
        subject = c.subject;
        stage = c.stage;
        level = c.level;
        difficulty = c.difficulty;
        count = c.questionCount;
        // Config can hold a level that belongs to another stage; aligning here keeps level valid
        // before the first batch is generated.
        alignLevelToStage();
    }

    private void savePracticeParams() {
        // All five values are written in one editor. apply commits asynchronously, so a rebuild
        // right after the save reads the in-memory fields, not the file.
        SharedPreferences sp  = getSharedPreferences(PRACTICE_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putInt("subject", subject);
        e.putInt("stage", stage);
        e.putInt("level", level);
        e.putInt("difficulty", difficulty);
        e.putInt("count", count);
        e.apply();
    }

    /** 年级须落在当前学段下，否则跳到该学段首个年级。 */
    private void alignLevelToStage() {
        // Example: if levelsOfStage(stage) returns {7,8,9} and level is 3, level becomes 7. The
        // returned array must be non-empty, because gs[0] is read.
        int[] gs = Config.levelsOfStage(stage);
        if (indexOfInt(gs, level) < 0) level = gs[0];
    }

    /** 独立答题前置参数的本地偏好文件名。 */
    private static final String PRACTICE_PREFS = "practice_cfg";

    // ==================== 前置设置界面 ====================

    /** 待定焦点标签（"学科"/"学段"/null）：切科/切段重建页面后把焦点落回对应行。 */
    private String pendingFocusLabel = null;

    /** 前置设置页。 */
    private void showSetup() {
        // Rebuilds the whole setup page from scratch, and the subject and stage callbacks call
        // this method again, so every row repaints from the current fields. Each row edits a
        // one-element int array captured by its listeners; the start button copies those arrays
        // back into the fields before saving.
        root.removeAllViews();
        TextView ti = tv("观学宝 · 直接答题", touchMode ? 30 : 38, 0xFFffd166);
        // 标题左挂笔图标
        Design.setIcon(ti, R.drawable.ic_pencil, touchMode, 0xFFFFD166);
        ti.setGravity(Gravity.CENTER);
        root.addView(ti);

        // The hint describes the input style of the current mode, buttons on touch screens or
        // D-pad keys on a remote.
        TextView hint = tv(touchMode ? "选择题量后点「开始答题」" : "左右键改数值，OK 进入编辑",
                touchMode ? 18 : 22, 0xFF8ecae6);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, Design.dp(selfCtx, 10), 0, Design.dp(selfCtx, 14));
        root.addView(hint);

        ScrollView sv = new ScrollView(this);
        final LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // 学科：改动后整页重排，焦点落回学科行。
        final int[] subjV = {subject};
        final String[] subjLabels = Config.SUBJECT_LABELS;
        // Range 1 to 6 with wrap labels, so the text shown is SUBJECT_LABELS[value-1]. Value 6
        // selects the custom wrong-answer bank in newBatch.
        addSelRow(list, "学科", subjV, 1, 6, "", true, subjLabels, new Runnable() {
            public void run() {
                subject = subjV[0];
                alignLevelToStage();
                // Saving before the rebuild lets the new page read the changed subject and the
                // realigned level from the fields.
                savePracticeParams(); pendingFocusLabel = "学科"; showSetup();
            }
        });

        // 学段：改动会改变年级选项，整页重排，焦点落回学段行。
        final int[] stageV = {stage};
        final String[] stageLabels = Config.STAGE_LABELS;
        // A stage change can invalidate the current grade, so alignLevelToStage runs before the
        // rebuild lists the grades of the new stage.
        addSelRow(list, "学段", stageV, 1, 4, "", true, stageLabels, new Runnable() {
            public void run() {
                stage = stageV[0];
                alignLevelToStage();
                savePracticeParams(); pendingFocusLabel = "学段"; showSetup();
            }
        });

        // 年级/学期：有级别的学科按当前学段的年级学期列出（Config.LEVEL_LABELS）；
        // 无级别的学科只给一项「学段 全部」。
        final int[] levelV = {level};
        final boolean hasLevels = Config.subjectHasLevels(subject);
        final int[] levelsV = Config.levelsOfStage(stage);
        if (hasLevels) {
            // Corrects only the local copy; the field itself was already aligned by the subject
            // and stage callbacks.
            if (indexOfInt(levelsV, levelV[0]) < 0) levelV[0] = levelsV[0];
            final String[] levelLabels = new String[levelsV.length];
            // LEVEL_LABELS is indexed by level minus one, so level 7 shows LEVEL_LABELS[6].
            for (int i = 0; i < levelsV.length; i++) levelLabels[i] = Config.LEVEL_LABELS[levelsV[i] - 1];
            addSelRowSteps(list, "年级学期", levelV, levelsV, "", true, levelLabels, new Runnable() {
                public void run() { level = levelV[0]; savePracticeParams(); }
            });
        } else {
            // The only step is the stage's first grade, so left or right keeps level at that value
            // while the label names the whole stage.
            addSelRowSteps(list, "年级学期", levelV, new int[]{levelsV[0]}, "", true,
                    new String[]{ stageLabelOf(stage) + " 全部（按学段出题）" },
                    new Runnable() {
                public void run() { level = levelV[0]; savePracticeParams(); }
            });
        }

        final int[] diffV = {difficulty};
        addSelRow(list, "难度", diffV, 1, 5, " 档",
                false, null, new Runnable() {
            public void run() { difficulty = diffV[0]; savePracticeParams(); }
        });

        final int[] countV = {count};
        // Count runs from 1 to 20 and wraps: right on 20 gives 1, left on 1 gives 20.
        addSelRow(list, "题量", countV, 1, 20, " 道",
                false, null, new Runnable() {
            public void run() { count = countV[0]; savePracticeParams(); }
        });

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(touchMode ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        Button startBtn = btn("开始答题", 0xFF06d6a0);
        Button backBtn = btn("返回", 0xFF2a5580);
        btnRow.addView(startBtn);
        btnRow.addView(backBtn);
        root.addView(btnRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        startBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Copies every pending row value back, even though each onChange has already saved
                // its own. It then realigns and saves once more before startQuiz begins a new
                // round.
                level = levelV[0];
                subject = subjV[0];
                stage = stageV[0];
                difficulty = diffV[0];
                count = countV[0];
                alignLevelToStage();
                savePracticeParams();
                startQuiz();
            }
        });
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // 遥控器模式下重建后恢复焦点（有待定标签落到该行，否则落首行）；触屏不抢焦。
        final String wantLabel = pendingFocusLabel;
        // Cleared right after it is read, so the focus hint applies to one rebuild only.
        pendingFocusLabel = null;
        // post defers focusing until the new rows are attached. Touch mode skips this, so no row
        // is highlighted without a key press.
        if (!touchMode) list.post(new Runnable() { public void run() { focusRow(list, wantLabel); } });
    }

    /** 焦点默认落点：非 null label 时落到对应「标签」行，否则落首行。 */
    private void focusRow(LinearLayout list, String wantLabel) {
        // Rows are matched by their painted text, which in remote mode starts with the label and a
        // full-width colon. When no label is given or none matches, focus falls back to the first
        // child.
        int n = list.getChildCount(); if (n == 0) return;
        if (wantLabel != null) {
            for (int i = 0; i < n; i++) {
                View v = list.getChildAt(i);
                if (v instanceof TextView) {
                    CharSequence t = ((TextView) v).getText();
                    if (t != null && t.length() > 0 && t.toString().startsWith(wantLabel + "：")) {
                        v.requestFocus(); return;
                    }
                }
            }
        }
        list.getChildAt(0).requestFocus();
    }

    /** 一个可获焦设置行；OK=下一档，左右=换档。 */
    private TextView addSelRow(LinearLayout list, String label, final int[] val, final int min,
            final int max, final String unit, final boolean wrap, final String[] wrapVals) {
        // Convenience overload with no change callback.
        return addSelRow(list, label, val, min, max, unit, wrap, wrapVals, null);
    }

    /** 同 {@link #addSelRow}，但每次改值后追加跑一次 onChange。触屏形态为「－ 值 ＋」卡片。 */
    private TextView addSelRow(LinearLayout list, String label, final int[] val, final int min,
            final int max, final String unit, final boolean wrap, final String[] wrapVals,
            final Runnable onChange) {

        // Touch layout: a card holding minus, a centred two-line label and value, and plus. Both
        // buttons step by one and wrap between min and max.
        if (touchMode) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setBackgroundColor(0xFF1b3a5c);
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardLp.bottomMargin = 12;
            list.addView(card, cardLp);

            final TextView valv = tv("", 24, 0xFFffffff);
            valv.setGravity(Gravity.CENTER);
            valv.setPadding(Design.dp(selfCtx, 6), Design.dp(selfCtx, 16), Design.dp(selfCtx, 6), Design.dp(selfCtx, 16));
            final Runnable paint = new Runnable() { public void run() {
                // With wrap, the value indexes wrapVals counting from min, so val must stay within
                // min..max and wrapVals must hold max-min+1 entries.
                String disp = wrap ? wrapVals[val[0] - min] : (val[0] + unit);
                valv.setText(label + "\n" + disp);
            } };
            paint.run();

            final Button minus = stepBtn("－");
            final Button plus = stepBtn("＋");
            minus.setOnClickListener(new View.OnClickListener() { public void onClick(View b) {
                val[0] = val[0] - 1 < min ? max : val[0] - 1; paint.run(); if (onChange != null) onChange.run(); } });
            plus.setOnClickListener(new View.OnClickListener() { public void onClick(View b) {
                val[0] = val[0] + 1 > max ? min : val[0] + 1; paint.run(); if (onChange != null) onChange.run(); } });
            card.addView(minus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams valLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            valLp.leftMargin = 10;
            valLp.rightMargin = 10;
            card.addView(valv, valLp);
            card.addView(plus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return valv;
        }

        // Remote layout: a single focusable text row. OK steps forward, and left or right steps
        // backward or forward, each wrapping at the ends.
        final TextView row = tv("", 26, 0xFFffffff);
        row.setPadding(Design.dp(selfCtx, 20), Design.dp(selfCtx, 18), Design.dp(selfCtx, 20), Design.dp(selfCtx, 18));
        focusable(row, 0xFF1b3a5c);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.bottomMargin = 12;
        list.addView(row, rowLp);

        final Runnable paint = new Runnable() { public void run() {
            String disp = wrap ? wrapVals[val[0] - min] : (val[0] + unit);
            row.setText(label + "：  " + disp + "     ‹ 左  右 ›");
        } };
        paint.run();

        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // A click, which is OK on a remote, always moves forward: difficulty 5 becomes 1.
            val[0] = val[0] + 1 > max ? min : val[0] + 1; paint.run(); if (onChange != null) onChange.run(); } });
        row.setOnKeyListener(new View.OnKeyListener() { public boolean onKey(View v, int code, KeyEvent e) {
            // Only key-down is handled, so one press changes the value once. Returning true
            // consumes left and right so focus stays on the row; up and down return false and
            // still move focus.
            if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                val[0] = val[0] - 1 < min ? max : val[0] - 1; paint.run(); if (onChange != null) onChange.run(); return true;
            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                val[0] = val[0] + 1 > max ? min : val[0] + 1; paint.run(); if (onChange != null) onChange.run(); return true;
            }
            return false;
        }});
        row.setFocusable(true);
        return row;
    }

    // ---------- 年级/学期选择 ----------

    /** int[] 里找值 v 的下标，找不到返回 -1。 */
    private static int indexOfInt(int[] a, int v) {
        // Linear search that returns the first matching index.
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }

    /** 当前取值范围标签，如「学科 · 学段 · 年级学期」（供答题页显示）。 */
    private String rangeLabel() {
        // Joins the subject, stage and level labels with a spaced middle dot; the level part is
        // dropped for subjects without grades.
        StringBuilder sb = new StringBuilder();
        sb.append(QuizBank.subjectLabel(subject)).append(" · ").append(QuizBank.stageLabel(stage));
        if (Config.subjectHasLevels(subject)) sb.append(" · ").append(QuizBank.levelLabel(level));
        return sb.toString();
    }

    /** 学段名，取自 STAGE_LABELS（下标 = stage-1），越界返回空串。 */
    private static String stageLabelOf(int s) {
        // Example: stage 2 reads STAGE_LABELS[1], while 0 or any value past the array gives an
        // empty string.
        int i = s - 1; return (i >= 0 && i < Config.STAGE_LABELS.length) ? Config.STAGE_LABELS[i] : "";
    }

    /** 同 {@link #addSelRow}，但取值来自离散列表 steps（非连续区间），用于「年级学期」。 */
    private TextView addSelRowSteps(LinearLayout list, String label, final int[] val, final int[] steps,
            final String unit, final boolean wrap, final String[] wrapVals) {
        return addSelRowSteps(list, label, val, steps, unit, wrap, wrapVals, null);
    }

    /**
     * Uses the same two layouts as addSelRow, but stepping walks the steps array through selStep
     * and the text comes from selText, so the allowed values need not be contiguous.
     */
    private TextView addSelRowSteps(LinearLayout list, String label, final int[] val, final int[] steps,
            final String unit, final boolean wrap, final String[] wrapVals, final Runnable onChange) {

        if (touchMode) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.HORIZONTAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setBackgroundColor(0xFF1b3a5c);
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardLp.bottomMargin = 12;
            list.addView(card, cardLp);

            final TextView valv = tv("", 24, 0xFFffffff);
            valv.setGravity(Gravity.CENTER);
            valv.setPadding(Design.dp(selfCtx, 6), Design.dp(selfCtx, 16), Design.dp(selfCtx, 6), Design.dp(selfCtx, 16));
            final Runnable paint = new Runnable() { public void run() {
                valv.setText(label + "\n" + selText(val[0], steps, wrap, wrapVals, unit));
            } };
            paint.run();

            final Button minus = stepBtn("－");
            final Button plus = stepBtn("＋");
            minus.setOnClickListener(new View.OnClickListener() { public void onClick(View b) {
                // selStep wraps within steps, so minus on the first grade jumps to the last.
                val[0] = selStep(val[0], steps, -1); paint.run(); if (onChange != null) onChange.run(); } });
            plus.setOnClickListener(new View.OnClickListener() { public void onClick(View b) {
                val[0] = selStep(val[0], steps, 1); paint.run(); if (onChange != null) onChange.run(); } });
            card.addView(minus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams valLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            valLp.leftMargin = 10;
            valLp.rightMargin = 10;
            card.addView(valv, valLp);
            card.addView(plus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return valv;
        }

        final TextView row = tv("", 26, 0xFFffffff);
        row.setPadding(Design.dp(selfCtx, 20), Design.dp(selfCtx, 18), Design.dp(selfCtx, 20), Design.dp(selfCtx, 18));
        focusable(row, 0xFF1b3a5c);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.bottomMargin = 12;
        list.addView(row, rowLp);

        final Runnable paint = new Runnable() { public void run() {
            row.setText(label + "：  " + selText(val[0], steps, wrap, wrapVals, unit) + "     ‹ 左  右 ›");
        } };
        paint.run();

        row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            val[0] = selStep(val[0], steps, 1); paint.run(); if (onChange != null) onChange.run(); } });
        row.setOnKeyListener(new View.OnKeyListener() { public boolean onKey(View v, int code, KeyEvent e) {
            if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                val[0] = selStep(val[0], steps, -1); paint.run(); if (onChange != null) onChange.run(); return true;
            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                val[0] = selStep(val[0], steps, 1); paint.run(); if (onChange != null) onChange.run(); return true;
            }
            return false;
        }});
        row.setFocusable(true);
        return row;
    }

    /** 离散 steps 列表里取 val 的下一/上一档（折回）。val 不在表内时落回首档。 */
    private static int selStep(int val, int[] steps, int dir) {
        // Null or empty steps leave the value unchanged.
        if (steps == null || steps.length == 0) return val;
        int i = indexOfInt(steps, val); if (i < 0) return steps[0];
        // Adding n before the second modulo turns a negative remainder positive. With steps
        // {7,8,9}, 9 and dir 1 give i=2 and (3%3+3)%3=0, which is 7; 7 and dir -1 give
        // (-1%3+3)%3=2, which is 9.
        int n = steps.length; return steps[((i + dir) % n + n) % n];
    }

    /** 展示文字：wrap 走档名表（{@code wrapVals[max(0, idx)]}），否则「数字 + unit」。idx<0 落首档防崩。 */
    private static String selText(int val, int[] steps, boolean wrap, String[] wrapVals, String unit) {
        if (wrap && wrapVals != null) {
            // The label index follows the value's position in steps, so wrapVals lines up with
            // steps, not with the raw value.
            int i = indexOfInt(steps, val); if (i < 0) i = 0;
            // When wrapVals is shorter than steps, the number and unit are shown instead; a null
            // label shows as empty text.
            if (i < wrapVals.length) return wrapVals[i] == null ? "" : wrapVals[i];
        }
        return val + (unit == null ? "" : unit);
    }

    // ==================== 本地题库 + 成绩 ====================

    /**
     * 从本地自定义错题库（{@link CustomBank}）按本轮已出次数从少到多（同次数按存储顺序）取题组成一批，跳过无效题，凑满 {@link #count} 即停。
     */
    private QuizBank.Q[] customBatch() {
        // Entries are read least asked this round first, stored order among equals, so each call
        // collects the first count valid entries of that order and later batches reach new ones.
        ArrayList<QuizBank.Q> out = new ArrayList<QuizBank.Q>();
        try {
            List<Map<String, Object>> items = CustomBank.load(this);
            if (items == null) return new QuizBank.Q[0];
            Collections.sort(items, new Comparator<Map<String, Object>>() {
                public int compare(Map<String, Object> a, Map<String, Object> b) { return asked(a) - asked(b); } });
            for (Map<String, Object> it : items) {
                // Skipped entries are null maps, options that are not a List or have fewer than
                // two items, a non-numeric answer_index, empty text, and an answer index outside
                // the options.
                if (it == null) continue;
                Object o = it.get("options");
                if (!(o instanceof List)) continue;
                List<?> opts = (List<?>) o;
                if (opts.size() < 2) continue;
                QuizBank.Q q = new QuizBank.Q();
                // String.valueOf turns a missing text or topic into the string "null", so the
                // length check below rejects only a text that is present but empty.
                q.text = String.valueOf(it.get("text"));
                q.topic = String.valueOf(it.get("topic"));
                q.options = new String[opts.size()];
                for (int i = 0; i < opts.size(); i++) q.options[i] = String.valueOf(opts.get(i));
                Object ai = it.get("answer_index");
                // Any Number type is accepted and truncated by intValue; anything else becomes -1,
                // and the entry is skipped.
                q.answerIndex = ai instanceof Number ? ((Number) ai).intValue() : -1;
                if (q.text.length() == 0 || q.answerIndex < 0 || q.answerIndex >= q.options.length) continue;
                out.add(q);
                if (out.size() >= count) break;
            }
        } catch (Throwable t) {
            // A failure partway keeps the questions collected so far instead of returning an empty
            // batch.
            Log.w(TAG, "自定义题库取题失败: " + t);
        }
        Log.i(TAG, "自定义题库取到 " + out.size() + " 道");
        return out.toArray(new QuizBank.Q[0]);
    }

    /** 本轮已出过该自定义题的次数（按 text 计）。 */
    private int asked(Map<String, Object> it) {
        Integer n = it == null ? null : practiceAttempts.get(String.valueOf(it.get("text")));
        return n == null ? 0 : n;
    }

    /** 长时提示。 */
    private void toast(final String msg) {
        // Failures are swallowed, so a toast that cannot be shown never aborts batch creation.
        // This matters when newBatch runs from a bridge call on a WebView thread.
        try { Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); } catch (Throwable ig) {}
    }

    /** 生成一批新题（按前置所选的学科/学段/年级/题量/难度）。 */
    private QuizBank.Q[] newBatch() {
        // 学科 6 = 自定义错题，走本地错题库
        if (subject == Config.SUBJECT_CUSTOM) {
            // Custom questions ignore stage, level and difficulty; only count limits them.
            QuizBank.Q[] cb = customBatch();
            if (cb.length == 0) toast(CustomBank.EMPTY_TIP);
            else if (cb.length < count) toast("题库里只有 " + cb.length + " 道题，已全部使用。");
            // Both warnings count the batch before dedupePractice, which may return fewer
            // questions than announced.
            return dedupePractice(cb);
        }
        // A nanoTime seed makes each call draw a different batch.
        QuizBank.Q[] q = QuizBank.generate(subject, stage, level, count, difficulty, System.nanoTime());
        // An empty generated batch gets no toast and is passed on, so the page gets zero
        // questions.
        if (q.length > 0 && q.length < count) {
            toast("本次只出到 " + q.length + " 道题，已全部使用。");
        }
        // 日志打本批各题考点
        try {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < q.length; i++) {
                if (i > 0) sb.append(", ");
                sb.append(q[i].topic);
            }
            Log.i(TAG, "练习批次题型: " + sb);
        } catch (Throwable ig) { /* 日志用，失败不影响出题 */ }
        return dedupePractice(q);
    }

    /**
     * 防重复出题（按 text 判重）：本轮每道题最多出 {@link #PRACTICE_MAX_ATTEMPT} 次。
     * 从本批里只挑「未封顶且已出次数最少」的题；本批全部封顶（或无可用题）时原批次照出。
     * 挑出的题登记到本轮已出集合并累加次数。
     *
     * @param q 本批新抽题
     * @return 本次真正要展示的题；出错时原样返回
     */
    private QuizBank.Q[] dedupePractice(QuizBank.Q[] q) {
        // Null or empty input is returned as is, with nothing recorded.
        if (q == null || q.length == 0) return q;
        try {
            // 扫本批：取未封顶题的最低已出次数
            Set<String> qseen = new HashSet<String>();
            // Works in two passes: the first finds the lowest attempt count among uncapped
            // distinct texts, and the second keeps only questions at that count. Example: attempts
            // A=2, B=1, C=0, D=0, E=1 give minA 0, so only C and D are shown and each rises to 1.
            // A capped question is never picked while any uncapped one exists.
            int minA = Integer.MAX_VALUE;
            for (int i = 0; i < q.length; i++) {
                QuizBank.Q x = q[i];
                if (x == null) continue;
                String k = (x.text == null) ? "" : x.text;
                // Null questions and empty texts are left out of the choice, so they never reach
                // the output in the filtering branch.
                if (k.length() == 0) continue;
                if (!qseen.add(k)) continue; // 本批内同题只算一次
                Integer cn = practiceAttempts.get(k);
                int cur = (cn == null) ? 0 : cn;
                if (cur < PRACTICE_MAX_ATTEMPT && cur < minA) minA = cur;
            }
            List<QuizBank.Q> out = new ArrayList<QuizBank.Q>();
            // MAX_VALUE remains only when every question is capped or has no text. The whole batch
            // is then shown, minus nulls and without in-batch de-duplication, instead of an empty
            // page.
            if (minA == Integer.MAX_VALUE) {
                // 全部封顶 → 原批次照出
                Log.w(TAG, "练习题库已在本轮抽干（每题已出 " + PRACTICE_MAX_ATTEMPT + " 次），本轮降级重复出题");
                for (int i = 0; i < q.length; i++) if (q[i] != null) out.add(q[i]);
            } else {
                // 挑已出次数 == minA 的题（封顶的题不进，本批内同题只收一次）
                Set<String> ss = new HashSet<String>();
                for (int i = 0; i < q.length; i++) {
                    QuizBank.Q x = q[i];
                    if (x == null) continue;
                    String k = (x.text == null) ? "" : x.text;
                    if (k.length() == 0) continue;
                    if (!ss.add(k)) continue; // 本批内同题只收一次
                    Integer cn = practiceAttempts.get(k);
                    int cur = (cn == null) ? 0 : cn;
                    if (cur >= PRACTICE_MAX_ATTEMPT) continue;
                    if (cur == minA) out.add(x);
                }
                // Logs only when something was filtered out.
                if (out.size() < q.length) {
                    Log.i(TAG, "练习防重复出题：" + q.length + " → " + out.size()
                            + " 道（本轮已出过的题 " + practiceServed.size() + " 道已跳过）");
                }
            }
            // 登记本轮展示次数
            for (int i = 0; i < out.size(); i++) {
                QuizBank.Q x = out.get(i);
                if (x == null) continue;
                String k = (x.text == null) ? "" : x.text;
                if (k.length() == 0) continue;
                // practiceServed is read only for its size in the log above; practiceAttempts
                // drives the selection.
                practiceServed.add(k);
                Integer cn = practiceAttempts.get(k);
                // Counting happens after selection, so questions shown by the fallback branch keep
                // counting past the cap.
                practiceAttempts.put(k, (cn == null) ? 1 : cn + 1);
            }
            return out.toArray(new QuizBank.Q[0]);
        } catch (Throwable t) {
            Log.w(TAG, "练习防重复出题异常，按原批次出题 " + t);
            // On any error the unfiltered batch is returned, and the tallies may already be partly
            // updated.
            return q;
        }
    }

    /** 清空练习去重记录（startQuiz 入口调用，每次开始答题 = 一轮新的练习）。 */
    private void resetPracticeRound() {
        // Because the history is cleared here, nextBatch calls within one startQuiz share it,
        // while each new startQuiz starts from nothing.
        try { practiceServed.clear(); practiceAttempts.clear(); } catch (Throwable ig) {}
    }

    /**
     * Replaces the batch that onSubmit grades against, so answers must be submitted before the
     * page asks for the next batch.
     */
    private String newBatchJson() {
        this.batch = newBatch();
        return QuizBank.toJson(batch);
    }

    private void startQuiz() {
        // Discards the setup or previous quiz views, including the old WebView and any banner
        // attached to root.
        root.removeAllViews();
        resetPracticeRound(); // 每次开始答题 = 一轮新的练习，不沿用旧一轮的去重记录
        // The round reset must come before newBatch; otherwise the first batch would be filtered
        // against the previous round's history.
        this.batch = newBatch(); // 建页前先出本批（其 answerIndex 用于交卷判分）
        this.startAt = System.currentTimeMillis();

        web = new WebView(this);
        WebSettings s = web.getSettings();
        // JavaScript is needed for the bridge and for the renderResult and adReserve calls; DOM
        // storage lets the page keep local state.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets page media start without a user gesture.
        s.setMediaPlaybackRequiresUserGesture(false);
        // 铺满整屏并禁用缩放
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        // Android Q+ 关闭系统强制深色，WebView 按页面原色渲染
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) s.setForceDark(WebSettings.FORCE_DARK_OFF); }
        catch (Throwable ig) {}

        // 答题页通过 AndroidQuizBridge 回传作答、取下一批、退出
        web.addJavascriptInterface(new Object() {
            // Bridge methods run on a WebView background thread, so anything that touches views is
            // posted to the UI thread; onSubmit does its own posting.
            @JavascriptInterface
            public void submitAnswers(final String json) {
                onSubmit(json);
            }
            @JavascriptInterface
            public String nextBatch() {
                // 「换一批」时清掉上一批结果页的底部广告，广告位也收回
                runOnUiThread(new Runnable() { public void run() { removeResultBanner(); } });
                // Returns the new batch JSON to the page synchronously, keeping this round's
                // repeat history. The banner removal posted above may run after this returns, and
                // the null check in mountBanner covers a banner still waiting on its callback.
                return newBatchJson();
            }
            /** 退出答题页。 */
            @JavascriptInterface
            public void exitToVideo() {
                runOnUiThread(new Runnable() { public void run() {
                    finish();
                } });
            }
            /** 答题页上报布局信息，仅记日志。 */
            @JavascriptInterface
            public void logLayout(final String info) {
                Log.i(TAG, "练习页布局: " + info);
            }
        }, "AndroidQuizBridge");

        // WebView 裹一层 FrameLayout，TV 模式下结果页底部横幅挂在此
        webContainer = new FrameLayout(this);
        // A FrameLayout lets the TV banner overlay the bottom of the WebView instead of shrinking
        // it.
        webContainer.setBackgroundColor(0xFF0d1b2a);
        webContainer.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 gives the page all the space left in root, leaving room below
        // it for a touch-mode banner.
        root.addView(webContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // 把屏幕 dp 宽高下发给 PracticePage
        int rw = 0, rh = 0; float dens = 1f;
        // Example: 1920×1080 px at density 2 sends 960×540. If reading the metrics fails, 0×0 is
        // sent.
        try { DisplayMetrics dm = getResources().getDisplayMetrics();
              if (dm.density > 0f) dens = dm.density;
              rw = Math.round(dm.widthPixels / dens); rh = Math.round(dm.heightPixels / dens); }
        catch (Throwable ig) {}
        // The page is built with the batch already drawn, so the first batch never passes through
        // nextBatch.
        web.loadDataWithBaseURL("https://quiz.local/", PracticePage.build(QuizBank.toJson(batch), batch.length, rangeLabel(), difficulty, rw, rh, touchMode),
                "text/html", "UTF-8", null);
    }

    /**
     * 本地判卷：answersJson[i] = 第 i 题所选选项下标（-1=未答）。结果 json 结构同 PracticePage.renderResult 期望：
     * {total, correct, answered, seconds, picked:[..], items:[bool..]}。
     */
    private void onSubmit(final String answersJson) {
        // Grading follows the current batch length: extra answers are ignored and missing ones
        // count as unanswered.
        final int total = batch.length;
        final int[] ans = new int[total];
        for (int i = 0; i < total; i++) ans[i] = -1;
        try {
            // Null or malformed JSON leaves every answer at -1, giving a result with zero answered
            // and zero correct.
            JSONArray a = new JSONArray(answersJson == null ? "[]" : answersJson);
            // optInt turns non-numeric entries into -1.
            for (int i = 0; i < total && i < a.length(); i++) ans[i] = a.optInt(i, -1);
        } catch (Throwable t) {
            Log.w(TAG, "解析作答数据失败: " + t);
        }
        int correct = 0, answered = 0;
        StringBuilder items = new StringBuilder();
        StringBuilder pd = new StringBuilder();
        for (int i = 0; i < total; i++) {
            if (ans[i] >= 0) answered++;
            // Example: answerIndex values 2,1,1 with submitted [2,-1,0] give answered 2, correct
            // 1, items [true,false,false] and picked [2,-1,0].
            boolean ok = i < batch.length && ans[i] >= 0 && ans[i] == batch[i].answerIndex;
            if (ok) correct++;
            if (i > 0) { items.append(","); pd.append(","); }
            items.append(ok ? "true" : "false");
            pd.append(ans[i]);
        }
        // Integer division floors, so 59.9 s reports 59; max keeps a backwards clock from giving a
        // negative time.
        long seconds = Math.max(0L, (System.currentTimeMillis() - startAt) / 1000L);
        final String resultJson = "{\"total\":" + total + ",\"correct\":" + correct + ",\"answered\":"
                + answered + ",\"seconds\":" + seconds
                + ",\"picked\":[" + pd + "],\"items\":[" + items + "]}";
        // The try wrapper keeps a page without renderResult from throwing inside the page.
        final String js = "try{window.renderResult(" + resultJson + ");}catch(e){}";
        try {
            runOnUiThread(new Runnable() { public void run() {
                if (web != null) web.evaluateJavascript(js, null);
                // Runs after the result script is queued, so the banner follows the rendered
                // result.
                attachResultBanner();
            } });
        } catch (Throwable t) {
            Log.w(TAG, "回传成绩失败: " + t);
        }
    }

    /**
     * 交卷后在结果页底部挂一次广告横幅。TV 模式先让页面 adReserve 预留高度，回调后盖到 WebView 底部；
     * 触屏模式直接加到 root 底部。
     */
    private void attachResultBanner() {
        try {
            // The flag is set before the banner is created, so a null banner or a failure still
            // blocks further attempts until removeResultBanner runs.
            if (resultBannerShown) return;
            resultBannerShown = true;
            final AdManager adm = AdManager.get(this);
            final AdBanner banner = adm.createBanner(this);
            if (banner == null) return;
            // Stored before mounting so removeResultBanner can find it and cancel a pending mount.
            this.resultBannerView = banner;
            // 用户关闭横幅时从所在容器移除，并收回页面预留的广告位
            banner.setOnClosed(new Runnable() { public void run() {
                try {
                    // Removal targets whichever parent holds it, root in touch mode or the WebView
                    // container on TV, and the page's reserved ad space goes back to zero.
                    removeResultBanner();
                } catch (Throwable ig) {}
            } });
            // The height is in pixels; the touch branch uses it directly as the row height.
            final int h = AdBanner.defaultHeight(this);
            if (!touchMode && webContainer != null) {
                // 像素高换算成 CSS px 交给 adReserve，回调到位后再挂横幅
                final int reservePx = h;
                final float dpr = getResources().getDisplayMetrics().density > 0 ? getResources().getDisplayMetrics().density : 1f;
                // Example: 150 px at density 2 reserves 75 CSS px, which matches the 150 px view
                // at the page's one-to-one dp scale.
                final int reserveCss = Math.round(reservePx / dpr);
                try {
                    // Mounting waits for the script callback, so the page has made room before the
                    // overlay covers its bottom. If the call throws, the banner is mounted at
                    // once.
                    web.evaluateJavascript("try{adReserve(" + reserveCss + ");}catch(e){}", new ValueCallback<String>() {
                        public void onReceiveValue(String ig) { mountBanner(banner, reservePx); } });
                } catch (Throwable t) { mountBanner(banner, reservePx); }
            } else {
                root.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
                adm.showBanner(this, banner.content(), null);
            }
        } catch (Throwable t) {
            Log.w(TAG, "挂载结果页横幅失败（忽略）: " + t);
        }
    }

    /** 把结果页底部广告条盖到 WebView 底部并展示。 */
    private void mountBanner(AdBanner banner, int h) {
        try {
            // resultBannerView is null when removeResultBanner ran between the reserve request and
            // this callback, so a stale banner is not added.
            if (resultBannerView == null) return; // 等回调期间已「换一批」清了广告
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
            blp.gravity = Gravity.BOTTOM;
            webContainer.addView(banner, blp);
            AdManager.get(this).showBanner(this, banner.content(), null);
        } catch (Throwable t) { Log.w(TAG, "挂载结果页横幅失败（忽略）: " + t); }
    }

    // ==================== 公共小构件 ====================

    private TextView tv(String s, int sp, int color) {
        // setTextSize without a unit is in sp, and all text is bold.
        TextView v = new TextView(this); v.setText(s); v.setTextSize(sp);
        v.setTextColor(color); v.setTypeface(Typeface.DEFAULT_BOLD); return v;
    }

    /**
     * Rounded green step button for touch cards; the drawable code is wrapped so that a failure
     * keeps the default button look.
     */
    private Button stepBtn(String s) {
        Button b = new Button(this);
        b.setText(s);
        b.setTextSize(26);
        b.setTextColor(0xFF0d1b2a);
        b.setPadding(0, Design.dp(selfCtx, 18), 0, Design.dp(selfCtx, 18));
        b.setMinWidth(Design.dp(selfCtx, 64));
        try {
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(Design.dp(selfCtx, 14));
            gd.setColor(0xFF06d6a0);
            gd.setStroke(Design.dp(selfCtx, 2), 0x55FFFFFF);
            b.setBackground(gd);
        } catch (Throwable ig) {}
        return b;
    }

    /**
     * Touch mode gets only a fixed rounded background. Remote mode makes the view focusable and
     * swaps background and text colour when focus is gained or lost.
     */
    private void focusable(View v, final int normalBg) {
        if (touchMode) {
            try {
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(Design.dp(selfCtx, 16)); gd.setColor(normalBg); gd.setStroke(Design.dp(selfCtx, 2), 0x33FFFFFF);
                v.setBackground(gd);
            } catch (Throwable ig) {}
            return;
        }
        v.setFocusable(true);
        // Also focusable in touch mode, so a row keeps focus even after a touch event.
        v.setFocusableInTouchMode(true);
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View vv, boolean has) {
            try {
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(Design.dp(selfCtx, 16));
                if (has) { gd.setColor(0xFF06d6a0); gd.setStroke(Design.dp(selfCtx, 4), 0xFFFFFFFF); }
                else { gd.setColor(normalBg); gd.setStroke(Design.dp(selfCtx, 2), 0x33FFFFFF); }
                vv.setBackground(gd);
                if (vv instanceof TextView) ((TextView) vv).setTextColor(has ? 0xFF0d1b2a : 0xFFffffff);
            } catch (Throwable ig) {}
        }});
        // Sets the unfocused look at once, since no focus change fires until the view first gains
        // focus.
        try {
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(Design.dp(selfCtx, 16)); gd.setColor(normalBg); gd.setStroke(Design.dp(selfCtx, 2), 0x33FFFFFF);
            v.setBackground(gd);
        } catch (Throwable ig) {}
    }

    /**
     * Layout params are set on the button itself, so the addView calls in showSetup, which pass no
     * params, keep these margins.
     */
    private Button btn(String label, int bg) {
        Button b = new Button(this); b.setText(label); b.setTextSize(touchMode ? 22 : 24); b.setTextColor(0xFFffffff);
        b.setPadding(touchMode ? 24 : 30, touchMode ? 18 : 16, touchMode ? 24 : 30, touchMode ? 18 : 16);
        if (touchMode) {
            try {
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(Design.dp(selfCtx, 16)); gd.setColor(bg); gd.setStroke(Design.dp(selfCtx, 2), 0x33FFFFFF);
                b.setBackground(gd); b.setMinHeight(Design.dp(selfCtx, 52));
            } catch (Throwable ig) {}
        } else {
            focusable(b, bg);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(touchMode ? 10 : 16, touchMode ? 6 : 0, touchMode ? 10 : 16, touchMode ? 6 : 0);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * Back always closes the activity instead of navigating inside the WebView page.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
