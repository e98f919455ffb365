/*
 * Builds a TV banner container. An AdFitLayout fills the whole frame and holds the ad view, with
 * an optional label at the top left and a focusable close button at the top right. Callers drive
 * it through content(), onAdLoaded, onAdFailed and close. close runs only once: it strips the
 * content, then either runs onClosed or hides the banner. The frame never takes focus, and the
 * content area also refuses it once an ad is loaded, so remote-control focus can settle on the
 * close button. showMockCreative fills the content area with a plain text strip.
 */
package com.quiz.tv.ad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 横幅广告容器。
 *
 *  - 本 View 只是一个普通 FrameLayout 容器，SDK 返回的内容会被放入 {@link #content()}。
 *  - 广告失败时只隐藏自身，不抛异常。
 *  - 内容交给 {@link AdFitLayout} 在安全矩形内做等比缩放。
 *  - 广告展示后内容区不可聚焦，焦点由「关闭广告」按钮接管。
 */
public class AdBanner extends FrameLayout {
    private static final String TAG = "QuizAd";

    private final AdFitLayout content;
    private final TextView closeBtn;
    private Runnable onClosed;
    /**
     * Latches after the first close, so repeated clicks or calls neither clear content again nor
     * run onClosed twice.
     */
    private boolean closed = false;

    public AdBanner(Context context) {
        this(context, true);
    }

    /**
     * @param context 上下文
     * @param showCloseButton 是否显示「广告」标识与「关闭广告」按钮
     */
    public AdBanner(Context context, boolean showCloseButton) {
        super(context);

        // 广告未加载时的占位底色
        setBackgroundColor(0xFF16283A);

        // 横幅容器本身不可聚焦，焦点由内部「关闭」按钮接管
        setFocusable(false);
        setFocusableInTouchMode(false);

        // 内容区：放置 SDK 返回的视图；等比缩放与安全留白由 AdFitLayout 统一处理。
        content = new AdFitLayout(context, 8);
        LayoutParams lp = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(content, lp);

        // ---- 左上角「广告」小标 ----
        if (showCloseButton) {
            TextView tag = new TextView(context);
            tag.setText("广告");
            tag.setTextSize(12);
            tag.setTextColor(Color.parseColor("#B0BEC5"));
            tag.setBackgroundColor(0x66000000);
            tag.setPadding(8, 2, 8, 2);
            LayoutParams tagLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tagLp.gravity = Gravity.TOP | Gravity.LEFT;
            addView(tag, tagLp);
        }

        // ---- 右上角「关闭」按钮：焦点态在深色背景上醒目 ----
        closeBtn = new TextView(context);
        // The button is always created and added, just as GONE when hidden, so closeBtn is never
        // null and close() can still be called from code.
        closeBtn.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
        closeBtn.setText("✕ 关闭广告");
        closeBtn.setTextSize(20);
        closeBtn.setTextColor(0xFF0D1B2A);
        closeBtn.setTypeface(Typeface.DEFAULT_BOLD);
        closeBtn.setBackgroundColor(0xFFFFD166);
        closeBtn.setPadding(20, 8, 20, 8);
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setFocusable(true);
        closeBtn.setFocusableInTouchMode(true);
        // Focus only swaps the background between white and the idle colour; the text colour is
        // set to the same dark value in both states.
        closeBtn.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                try {
                    v.setBackgroundColor(hasFocus ? 0xFFFFFFFF : 0xFFFFD166);
                    ((TextView) v).setTextColor(0xFF0D1B2A);
                } catch (Throwable ignored) {}
            }
        });
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { close(); }
        });
        LayoutParams closeLp = new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeLp.gravity = Gravity.TOP | Gravity.RIGHT;
        addView(closeBtn, closeLp);
    }

    /**
     * 广告内容区（放置 SDK 返回的广告视图）。
     */
    public FrameLayout content() { return content; }

    /** 默认横幅高度（px），对应 88dp。 */
    public static int defaultHeight(Context context) {
        float d = context.getResources().getDisplayMetrics().density;
        // Truncating cast: at density 1.5 this gives 88 * 1.5 = 132 px, and at 2.625 it gives 231
        // px.
        return (int) (88 * d);
    }

    /** 窄横幅高度（px），对应 44dp。 */
    public static int compactHeight(Context context) {
        float d = context.getResources().getDisplayMetrics().density;
        // At density 1.5 this gives 44 * 1.5 = 66 px; any fractional result is truncated, never
        // rounded up.
        return (int) (44 * d);
    }

    /** 设置关闭时的回调；未设置时关闭后自身隐藏。 */
    public void setOnClosed(Runnable r) { this.onClosed = r; }

    /** 关闭横幅：清理内容并回调。 */
    public void close() {
        if (closed) return;
        closed = true;
        Log.i(TAG, "用户关闭广告");
        try {
            // 先把 SDK 内容从 View 树上摘掉
            content.removeAllViews();
        } catch (Throwable t) {
            Log.w(TAG, "清理广告内容失败: " + t);
        }
        // When a callback is set, hiding or removing the banner is left to it; the banner itself
        // stays visible.
        if (onClosed != null) {
            onClosed.run();
        } else {
            // 默认行为：自身隐藏即可
            setVisibility(View.GONE);
        }
    }

    /**
     * 广告成功展示时调用：内容区移出焦点。
     */
    public void onAdLoaded() {
        Log.i(TAG, "广告已展示");
        try {
            // This changes only the content frame's own focus flags; focusable views the SDK
            // placed inside it keep their own settings.
            content.setFocusable(false);
            content.setFocusableInTouchMode(false);
        } catch (Throwable ignored) {}
    }

    /** 广告失败时调用：清空内容并隐藏自身。 */
    public void onAdFailed(String reason) {
        // Unlike close, this neither sets closed nor runs onClosed, so a later close still clears
        // content and fires the callback.
        Log.w(TAG, "广告加载失败，静默降级: " + reason);
        try { content.removeAllViews(); } catch (Throwable ignored) {}
        setVisibility(View.GONE);
    }

    /**
     * 在内容区展示一条带文字的占位色带。
     */
    public void showMockCreative(String text) {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(0xFF263B53);

        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextSize(16);
        tv.setTextColor(Color.parseColor("#CFD8DC"));
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
        box.addView(tv, tlp);

        // Replaces anything already in the content area, so repeated calls leave exactly one
        // strip.
        content.removeAllViews();
        FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        content.addView(box, mlp);
    }
}
