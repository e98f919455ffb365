/*
 * Holds the shared colour palette, spacing and text-size tables, and builder helpers that create a
 * view, style it and append it to a caller's LinearLayout. Each size helper takes a tv flag that
 * picks the first value of its pair, which is always the smaller one, so a single flag keeps a
 * whole screen consistent. The builders pass those numbers through dp() or setTextSize, add the
 * new view to the parent in call order, and return it for further changes. The icon helpers load a
 * drawable, tint it if asked, and wrap it in a fixed-square IconDrawable before setting it as a
 * TextView's left compound drawable.
 */
package com.quiz.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * Design.java — 界面原语。
 *
 * 把颜色、dp 数值、字号、圆角收敛到一处;控件/卡片/分隔线的圆角、描边、按压态走同一套原语。
 */
public final class Design {

    /**
     * Private constructor: everything here is static, so the class is never instantiated.
     */
    private Design() {}

    // ───────────── 语义色 ARGB ─────────────
    public static final int BG                    = 0xFF0D1B2A;   // 页面底
    public static final int SURFACE               = 0xFF16283A;
    /**
     * CARD fills every card() background and SEPARATOR is its stroke, so changing either restyles
     * all cards at once.
     */
    public static final int CARD                  = 0xFF1B3A5C;   // 卡片
    public static final int BUTTON_IDLE           = 0xFF2A5580;   // 默认按钮底
    public static final int ACCENT                = 0xFF06D6A0;   // 主色
    public static final int ACCENT_MUTED          = 0xFF1F9D8A;
    public static final int ON_ACCENT             = 0xFF06281F;   // accent 底上的文字
    /**
     * row() uses TEXT_PRIMARY for the value and TEXT_SECONDARY for the label, and sectionTitle()
     * uses TEXT_PRIMARY.
     */
    public static final int TEXT_PRIMARY          = 0xFFFFFFFF;
    public static final int TEXT_SECONDARY        = 0xFFD7E3EF;
    public static final int TEXT_TERTIARY         = 0xFF9FB3C8;   // 提示文案、辅助说明
    public static final int DANGER                = 0xFFFF8A8A;   // 错误提示
    public static final int DANGER_BG             = 0xFFB3261E;   // 错误底
    public static final int WARNING               = 0xFFFFD166;   // 警告/提醒强调色
    public static final int FOCUS                 = 0xFFFFD166;   // 焦点高亮色
    public static final int SEPARATOR             = 0x1FFFFFFF;   // 分隔线(白 12%)

    // ───────────── 间距(dp) ─────────────
    // dp 换算成像素;读不到屏幕密度时按 1:1 返回。
    public static int dp(Context ctx, float value) {
        // Multiplies by the screen density and rounds, e.g. 16dp at density 2.75 gives 44px; any
        // failure reading the metrics, including a null ctx, returns the dp value rounded as if
        // density were 1.
        try { return Math.round(ctx.getResources().getDisplayMetrics().density * value); }
        catch (Throwable ignore) { return Math.round(value); }
    }

    /**
     * 系统字体缩放比例 × 100,夹在 100~200 之间(无法读取时返回 100,与默认 1.0 字号一致)。
     */
    public static int fontZoom(Context ctx) {
        // The scale is clamped to [1, 2] before multiplying, so fontScale 0.85 gives 100, 1.3
        // gives 130 and 2.5 gives 200.
        try {
            float s = ctx.getResources().getConfiguration().fontScale;
            if (s < 1f) s = 1f;
            if (s > 2f) s = 2f;          // 夹到 2×
            return Math.round(s * 100f);
        } catch (Throwable ignore) { return 100; }
    }

    // ───────────── 原语 ─────────────

    /**
     * 圆角矩形 GradientDrawable,避免每个控件都自己 new 一遍。
     */
    public static GradientDrawable round(int radiusPx, int color) {
        // setCornerRadius and setStroke take pixels, so callers pass dp() results, as card() does;
        // each call builds a new drawable, so no instance is shared between views.
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(radiusPx);
        d.setColor(color);
        return d;
    }

    /** 带描边版本。 */
    public static GradientDrawable round(int radiusPx, int color, int strokeColor, int strokeWidthPx) {
        // Builds the filled shape first, then adds the stroke to that same instance.
        GradientDrawable d = round(radiusPx, color);
        d.setStroke(strokeWidthPx, strokeColor);
        return d;
    }

    /**
     * StateListDrawable:pressed 用 pressedColor,其余用 normalColor。圆角固定。
     */
    public static Drawable pressable(int radiusPx, int normalColor, int pressedColor) {
        // Two separate drawables are needed because each state carries its own colour.
        GradientDrawable normal  = round(radiusPx, normalColor);
        GradientDrawable pressed = round(radiusPx, pressedColor);
        StateListDrawable sel = new StateListDrawable();
        // StateListDrawable uses the first entry whose state set matches, and the empty set
        // matches every state, so the pressed entry must be added first or it would never be
        // shown.
        sel.addState(new int[] { android.R.attr.state_pressed }, pressed);
        sel.addState(new int[] { },                              normal);   // 最后兜底
        return sel;
    }

    /**
     * 一个标准的卡片容器 — 圆角 + 浅分隔描边。
     * 调用方把控件 addView 进返回的 LinearLayout 即可。返回的 View 已经收进 parent。
     */
    public static LinearLayout card(LinearLayout parent, boolean tv) {
        // The new card uses the parent's context, so it shares the parent's theme.
        Context ctx = parent.getContext();
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        // The radius and the 1dp stroke are converted with dp() here because round() treats its
        // numbers as pixels.
        card.setBackground(round(dp(ctx, radiusCard(tv)), CARD, SEPARATOR, dp(ctx, 1)));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Top and bottom margins are equal, so two consecutive cards sit twice gap(tv) apart, e.g.
        // 24dp in tv mode.
        p.setMargins(0, dp(ctx, gap(tv)), 0, dp(ctx, gap(tv)));
        // Side padding comes from cardPad and vertical padding is fixed, so tv mode gives 16dp
        // sides and 12dp top and bottom.
        card.setPadding(dp(ctx, cardPad(tv)), dp(ctx, tv ? 12 : 16), dp(ctx, cardPad(tv)), dp(ctx, tv ? 12 : 16));
        // The card is attached before it is returned, so callers must not add it to a parent
        // again, because Android rejects a view that already has a parent.
        parent.addView(card, p);
        return card;
    }

    /**
     * 在 card 容器里追加一行(label + value)。返回的 TextView 就是 value 那个,
     * 调用方通过 setTextColor 等直接控制。
     */
    public static TextView row(LinearLayout parent, String label, String value, boolean tv) {
        Context ctx = parent.getContext();
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // In tv mode the label and value are stacked and aligned to the top; otherwise they sit
        // side by side, centred vertically.
        row.setGravity(tv ? Gravity.TOP : Gravity.CENTER_VERTICAL);
        // The minimum height comes from touchTarget (44dp for tv, 56dp otherwise), so even a
        // one-line row keeps a usable tap height.
        row.setMinimumHeight(dp(ctx, touchTarget(tv)));
        TextView lbl = new TextView(ctx);
        lbl.setText(label);
        lbl.setTextSize(fsLabel(tv));
        lbl.setTextColor(TEXT_SECONDARY);
        lbl.setGravity(tv ? Gravity.TOP : Gravity.CENTER_VERTICAL);
        TextView val = new TextView(ctx);
        val.setText(value);
        val.setTextSize(fsBody(tv));
        val.setTextColor(TEXT_PRIMARY);
        // A null family with BOLD makes the default typeface bold.
        val.setTypeface(null, Typeface.BOLD);
        val.setGravity(tv ? Gravity.TOP : Gravity.CENTER_VERTICAL);
        // In tv mode the row turns vertical, with the label above the value and both full width;
        // otherwise the row's width is split by weights.
        if (tv) {
            // 上下两行排列
            row.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            row.addView(lbl, new LinearLayout.LayoutParams(lp));
            lp.setMargins(0, 0, 0, 4);
            row.addView(val, lp);
        } else {
            // Zero widths with weights 0.42 and 0.58 share the row's width, e.g. a 1000px row
            // gives about 420px to the label and 580px to the value, less the label's right
            // margin.
            LinearLayout.LayoutParams lblLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.42f);
            lblLp.rightMargin = 16;
            row.addView(lbl, lblLp);
            row.addView(val, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.58f));
        }
        parent.addView(row);
        return val;   // 让调用方需要时改色/透明度
    }

    /** 状态/指示行 — 居中,颜色由调用方决定。 */
    public static TextView note(LinearLayout parent, String text, boolean tv, int color) {
        // Delegates with the caption size, 13 for tv and 18 otherwise.
        return note(parent, text, fsCaption(tv), color);
    }

    /**
     * 同 note(),但显式传字号。
     */
    public static TextView note(LinearLayout parent, String text, int textSize, int color) {
        // setTextSize(float) uses sp, so these sizes follow the system font scale; padding is a
        // fixed 10dp and lines are spaced at 1.25 times.
        TextView n = new TextView(parent.getContext());
        n.setText(text);
        n.setTextSize(textSize);
        n.setTextColor(color);
        n.setGravity(Gravity.CENTER);
        n.setPadding(0, dp(parent.getContext(), 10), 0, dp(parent.getContext(), 10));
        n.setLineSpacing(0f, 1.25f);
        parent.addView(n);
        return n;
    }

    /**
     * 说明段落(以 caption 为字号 + 上下留白),不用再每处拼 setPadding/setLineSpacing。
     */
    public static TextView paragraph(LinearLayout parent, String text, boolean tv, int color) {
        // Unlike note(), the text is start-aligned, gets gapSm padding above and below, and uses a
        // looser 1.35 line spacing.
        TextView p = new TextView(parent.getContext());
        p.setText(text);
        p.setTextSize(fsCaption(tv));
        p.setTextColor(color);
        p.setGravity(Gravity.START);
        p.setPadding(0, dp(parent.getContext(), gapSm(tv)), 0, dp(parent.getContext(), gapSm(tv)));
        p.setLineSpacing(0f, 1.35f);
        parent.addView(p);
        return p;
    }

    /** 段标题(较大字 + 加粗 + 上下留白)。 */
    public static TextView sectionTitle(LinearLayout parent, String text, boolean tv) {
        TextView t = new TextView(parent.getContext());
        t.setText(text);
        t.setTextSize(fsHeadline(tv));
        t.setTextColor(TEXT_PRIMARY);
        t.setTypeface(null, Typeface.BOLD);
        // The bottom padding, gap, is larger than the top padding, gapSm (12dp against 8dp in tv
        // mode), so the title sits nearer the content above it than the content below.
        t.setPadding(0, dp(parent.getContext(), gapSm(tv)), 0, dp(parent.getContext(), gap(tv)));
        parent.addView(t);
        return t;
    }

    // ───────────── 图标(Drawable → TextView 复合图标) ─────────────
    // 用法:Design.setIcon(textView, R.drawable.ic_x, tv, Design.TEXT_PRIMARY);
    //   - tint: 着色(0 = 不着色,用图标自带色)。

    /** 图标像素边长 — 26dp / 20dp。 */
    public static int iconSize(Context ctx, boolean tv) { return dp(ctx, tv ? 26 : 20); }

    /**
     * 按资源 id 取 Drawable 并着色,tint=0 不着色。
     * 返回的 Drawable 用 IconDrawable 固定为正方形尺寸;出错返回 null。
     */
    public static Drawable icon(Context ctx, int resId, boolean tv, int tint) {
        // Returns null for a null context, a missing drawable or any exception, and setIcon and
        // tintIcon then leave the view unchanged.
        if (ctx == null) return null;
        try {
            int s = iconSize(ctx, tv);
            // An unknown resource id throws Resources.NotFoundException, which the catch below
            // turns into null.
            Drawable d = ctx.getResources().getDrawable(resId, ctx.getTheme());
            if (d == null) return null;
            // mutate gives this copy its own state, so the tint stays off other views' icons.
            if (tint != 0) d.mutate().setTint(tint);
            // The wrapper reports iconSize as its intrinsic size, e.g. 26dp in tv mode, whatever
            // size the source drawable has.
            // setCompoundDrawables takes the bounds as they are, so the wrapper gets its square here.
            IconDrawable w = new IconDrawable(d, s); w.setBounds(0, 0, s, s);
            return w;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 把图标固定为正方形 wrapper:绘制时 setBounds(0,0,size,size),getIntrinsicWidth/Height 报告 size。
     */
    private static final class IconDrawable extends Drawable {
        /**
         * The wrapped drawable and the square edge length in pixels, both fixed when the wrapper
         * is built.
         */
        private final Drawable src;
        private final int size;
        IconDrawable(Drawable src, int size) { this.src = src; this.size = size; }
        @Override public int getIntrinsicWidth()  { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        /**
         * The source bounds are reset to a size-by-size square at the origin before every draw, so
         * the icon always draws at its fixed size whatever bounds the wrapper itself has.
         */
        @Override public void draw(Canvas canvas) { src.setBounds(0, 0, size, size); src.draw(canvas); }
        /**
         * Alpha and colour filter are passed on to the source, so changes made through the view
         * reach the real icon.
         */
        @Override public void setAlpha(int a) { src.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter cf) { src.setColorFilter(cf); }
        /**
         * Always reports TRANSLUCENT, so the framework never treats the icon as opaque.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * 给已存在的 TextView 设 left drawable + padding + contentDescription。
     */
    public static void setIcon(TextView v, int resId, boolean tv, int tint) {
        // A null view or a failed icon load returns without changing anything, and any exception
        // is swallowed.
        if (v == null) return;
        try {
            Drawable d = icon(v.getContext(), resId, tv, tint);
            if (d == null) return;
            // Only the left slot is set; the top, right and bottom drawables are cleared.
            v.setCompoundDrawables(d, null, null, null);
            // The gap between icon and text is 10dp in tv mode and 7dp otherwise.
            v.setCompoundDrawablePadding(dp(v.getContext(), tv ? 10 : 7));
            // The text is copied at this moment, so call this after setText if the description
            // should match the final label.
            v.setContentDescription(v.getText());   // 无障碍:屏幕阅读器读出原文字内容
        } catch (Throwable ignore) {}
    }

    /**
     * 在 TextView 上重设并重染 left drawable(重读 resId 重 tint)。
     */
    public static void tintIcon(TextView v, int resId, boolean tv, int tint) {
        // Only the drawable is replaced; the padding and content description set earlier by
        // setIcon are kept.
        if (v == null) return;
        try {
            Drawable d = icon(v.getContext(), resId, tv, tint);
            if (d == null) return;
            v.setCompoundDrawables(d, null, null, null);
        } catch (Throwable ignore) {}
    }

    /**
     * Spacing helpers return dp counts that callers still pass through dp(); the tv value is the
     * smaller of each pair.
     */
    public static int gap(boolean tv)        { return tv ? 12 : 16; }
    /** 小间距:8 / 10。 */
    public static int gapSm(boolean tv)      { return tv ? 8 : 10; }
    public static int gapLg(boolean tv)      { return tv ? 20 : 28; }
    /**
     * screenPad gives the page margin: 16dp for tv and 32dp otherwise.
     */
    public static int screenPad(boolean tv)  { return tv ? 16 : 32; }
    public static int cardPad(boolean tv)    { return tv ? 16 : 24; }
    /** 页标题:22 / 30。 */
    public static int fsTitle(boolean tv)    { return tv ? 22 : 30; }
    /** 大卡片标题:19 / 26。 */
    public static int fsHeadline(boolean tv) { return tv ? 19 : 26; }
    /** 默认正文:17 / 25。 */
    public static int fsBody(boolean tv)     { return tv ? 17 : 25; }
    /** 标签/控件名:15 / 21。 */
    public static int fsLabel(boolean tv)    { return tv ? 15 : 21; }
    /** 辅助说明/指引:13 / 18。 */
    public static int fsCaption(boolean tv)  { return tv ? 13 : 18; }
    /** 极小字:12 / 16。 */
    public static int fsMeta(boolean tv)     { return tv ? 12 : 16; }
    /** 卡片圆角:16 / 20。 */
    public static int radiusCard(boolean tv)    { return tv ? 16 : 20; }
    /** 控件圆角:12 / 14。 */
    public static int radiusControl(boolean tv) { return tv ? 12 : 14; }
    /** 胶囊圆角:固定 999。 */
    public static int radiusPill(boolean tv)    { return 999; }
    /** 触控最小高:44 / 56。 */
    public static int touchTarget(boolean tv)   { return tv ? 44 : 56; }
}
