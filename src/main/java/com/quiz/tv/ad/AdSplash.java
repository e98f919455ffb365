/*
 * Full-screen splash ad container. The constructor stacks a content area, a top-left ad badge and
 * a top-right skip button, then starts a one-second countdown. A provider fills content() with the
 * creative. setOnFinish must be called before the ad can end, because finish() acts only once and
 * skips a null callback. Three paths reach finish(): the countdown hitting zero, a click on the
 * skip button, or a confirm key on the focused container.
 */
package com.quiz.tv.ad;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 开屏广告容器（低龄向专用）。
 *
 * 要求：
 * - 内置角标标注"广告"，保证广告显著提示；
 * - 显示时长由构造参数控制，倒计时结束自动结束；
 * - "跳过"按钮绑定在本容器上，无论广告是否为网页/视频形式都能覆盖；
 * - focusSkip() 让跳过按钮获得焦点，便于遥控器/TV 关闭；
 * - 提供 showMockCreative() 便于厂商 SDK 接入前验证链路。
 */
public class AdSplash extends FrameLayout {

    private static final String TAG = "QuizAd";

    private final FrameLayout content;
    private final TextView skipBtn;
    private Runnable onFinish;
    private Timer timer;
    /**
     * Whole seconds left. The Timer thread writes it and updateSkipText reads it on the UI thread.
     * It can drop below zero, and the text treats that like zero.
     */
    private int remainSec;
    /**
     * Set once by finish() and never reset, so one instance ends only once.
     */
    private boolean finished = false;

    public AdSplash(Context context, int durationMs) {
        super(context);
        setBackgroundColor(0xFF0D1B2A);
        setFocusableInTouchMode(true);
        setFocusable(true);
        // 在容器层兜底处理确认类按键，按下即结束广告。
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i(TAG, "AdSplash 收到按键 keyCode=" + keyCode + " action=" + event.getAction());
                // Key-up events return false, as do non-confirm keys below, so navigation keys
                // keep propagating to other handlers.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                        || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_SPACE) {
                    finish();
                    return true;
                }
                return false;
            }
        });

        // 广告内容区：由 loadSplash 实现填充
        content = new FrameLayout(context);
        // Added first so the badge and skip button, added later, draw over whatever the provider
        // puts here.
        addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 角标：「广告」标识（合规必备，且须显著）
        TextView badge = new TextView(context);
        badge.setText("广告");
        badge.setTextSize(14);
        badge.setTextColor(0xFFB0BEC5);
        badge.setBackgroundColor(0x66000000);
        badge.setPadding(10, 4, 10, 4);
        LayoutParams blp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        blp.gravity = Gravity.TOP | Gravity.LEFT;
        addView(badge, blp);

        // 跳过按钮（右上）：覆盖在广告内容之上
        skipBtn = new TextView(context);
        skipBtn.setTextSize(18);
        skipBtn.setTextColor(0xFFFFFFFF);
        skipBtn.setBackgroundColor(0xCC37474F);
        skipBtn.setPadding(24, 10, 24, 10);
        skipBtn.setGravity(Gravity.CENTER);
        // 跳过按钮必须保持可聚焦/可点击，无论第三方广告是否实现完整遥控焦点链。
        skipBtn.setFocusable(true);
        skipBtn.setFocusableInTouchMode(true);
        skipBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                Log.i(TAG, "跳过按钮被点击");
                finish();
            }
        });
        LayoutParams slp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        slp.gravity = Gravity.TOP | Gravity.RIGHT;
        addView(skipBtn, slp);

        // Rounds the duration up to whole seconds and clamps at zero: 2500 ms gives 3, 3000 ms
        // gives 3, and a zero or negative duration gives 0.
        remainSec = (int) Math.max(0, Math.ceil(durationMs / 1000.0));
        updateSkipText();
        // The countdown starts in the constructor, so time runs from construction, not from when
        // the creative loads or the view appears.
        startCountdown();
    }

    private void updateSkipText() {
        skipBtn.setText(remainSec > 0 ? ("跳过 (" + remainSec + ")") : "跳过");
    }

    private void startCountdown() {
        try {
            // java.util.Timer ticks on its own background thread, first after one second and then
            // every second. That is why view work inside is posted to the UI thread.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override public void run() {
                    remainSec--;
                    post(new Runnable() {
                        @Override public void run() { updateSkipText(); }
                    });
                    // With 3 seconds, ticks take remainSec to 2, 1 and 0, and the third tick posts
                    // finish(). A start of 0 finishes on the first tick with remainSec at -1.
                    if (remainSec <= 0) {
                        // 结束需操作视图，切回主线程执行
                        post(new Runnable() {
                            @Override public void run() { finish(); }
                        });
                    }
                }
            }, 1000, 1000);
        } catch (Throwable e) {
            // 倒计时异常不阻断主流程
            Log.w(TAG, "启动倒计时失败: " + e);
        }
    }

    /** 供 Provider 把真实广告素材视图填入。 */
    public FrameLayout content() {
        return content;
    }

    /** 广告结束（自动/手动跳过）后回调。 */
    public void setOnFinish(Runnable r) {
        this.onFinish = r;
    }

    /** 结束广告并回调（可由外部调用，也可由用户点击“跳过”触发）。重复调用安全。 */
    public void finish() {
        // The skip click, a confirm key and the countdown can all arrive. Calls after the first
        // return before touching the timer or the callback.
        if (finished) return;
        finished = true;
        try { if (timer != null) timer.cancel(); } catch (Throwable ignore) {}
        // 清空广告内容，让第三方视频/网页在回调前结束。
        try { content.removeAllViews(); } catch (Throwable ignore) {}
        // Runs on the calling thread after the content is cleared. If no callback was set yet, the
        // ad still counts as finished and nothing is ever delivered.
        if (onFinish != null) onFinish.run();
    }

    /** 广告是否已结束展示。 */
    public boolean isFinished() { return finished; }

    /** 让跳过按钮获得焦点，提升遥控器/TV 操控到“跳过”的可达性。 */
    public void focusSkip() {
        // Posted to the button's message queue so the focus request runs later on the UI thread,
        // not during the caller's current work.
        skipBtn.post(new Runnable() {
            @Override public void run() {
                try {
                    boolean ok = skipBtn.requestFocus();
                    Log.i(TAG, "跳过按钮获取焦点=" + ok + "，当前焦点=" + describeFocus());
                    // If the button cannot take focus, the container requests it instead, so its
                    // own key listener still receives confirm keys.
                    if (!ok) requestFocus();
                } catch (Throwable ignore) {}
            }
        });
    }

    /** 诊断用：描述当前真正持有焦点的 View。 */
    private String describeFocus() {
        try {
            View f = findFocus();
            if (f == null) return "无";
            if (f instanceof TextView) return ((TextView) f).getText().toString();
            return f.getClass().getSimpleName();
        } catch (Throwable e) {
            return "异常";
        }
    }

    /**
     * 模拟广告素材：展示标题 + 调用方传入的提示文案，便于在厂商 SDK
     * 接入前确认“广告位-展示-跳过”链路完整。
     */
    public void showMockCreative(String subtitle) {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(0xFF16283A);

        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setBackgroundColor(0xFF1E3A57);
        // 28 dp in pixels: at density 2.0 this is 56 px, and the subtitle's top margin below is
        // half of that, 28 px.
        int pad = (int) (28 * getResources().getDisplayMetrics().density);
        card.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(getContext());
        title.setText("观学宝 · 由广告支持免费使用");
        title.setTextSize(30);
        title.setTextColor(0xFFFFD166);
        title.setGravity(Gravity.CENTER);
        card.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView tip = new TextView(getContext());
        tip.setText(subtitle);
        tip.setTextSize(18);
        tip.setTextColor(0xFF7F9AB5);
        tip.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = pad / 2;
        card.addView(tip, tlp);

        box.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Existing views are removed first, so repeated calls replace the creative rather than
        // stacking them.
        content.removeAllViews();
        content.addView(box, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
