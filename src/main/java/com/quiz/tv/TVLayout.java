/*
 * Small builders for the TV boards: section heads, notes, cards, two-column rows and remote-ready
 * buttons, all in the Design palette at the compact (tv) sizes. Each builder adds its view to the
 * given parent and returns it. remote() gives a TextView the remote focus look of
 * LauncherActivity.focusable (green fill, yellow stroke, dark bold text) and makes the OK key click
 * it; a selected view (View.isSelected) rests on the muted accent instead of its idle colour.
 */
package com.quiz.tv;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 电视端板块小部件：标题、提示、卡片、两栏、带遥控焦点样式的按钮与 chip。 */
public final class TVLayout {

    /**
     * Holds only static builders, so no instance is ever made.
     */
    private TVLayout() {}

    /** 板块标题字号 / 提示字号（电视紧凑档）。 */
    public static int fsHead() { return Design.fsHeadline(true); }
    /**
     * Chips also use this size for their text, so chip labels match notes.
     */
    public static int fsNote() { return Design.fsLabel(true); }

    /** 板块标题：黄色加粗。 */
    public static TextView head(LinearLayout parent, String text) {
        Context ctx = parent.getContext();
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(fsHead());
        t.setTextColor(Design.WARNING);
        t.setTypeface(null, Typeface.BOLD);
        // Leaves a compact gap above the head and only 4 dp below it, with no side padding.
        t.setPadding(0, Design.dp(ctx, Design.gapSm(true)), 0, Design.dp(ctx, 4));
        parent.addView(t);
        return t;
    }

    public static TextView note(LinearLayout parent, String text, int color) {
        // Hands the compact note size to Design.note; the caller picks the colour.
        return Design.note(parent, text, fsNote(), color);
    }

    public static LinearLayout card(LinearLayout parent) { return Design.card(parent, true); }

    public static TextView cardTitle(LinearLayout card, String text, int color) {
        TextView t = new TextView(card.getContext());
        t.setText(text);
        t.setTextSize(Design.fsBody(true));
        t.setTextColor(color);
        t.setTypeface(null, Typeface.BOLD);
        // Adds at the end of the card, so call it before filling the card to have the title on
        // top.
        card.addView(t);
        return t;
    }

    /** 横向一行（已加入 parent），子项用 col() 平分宽度。 */
    public static LinearLayout twoCols(LinearLayout parent) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Centres children when they do not fill the row; children laid out with col() share the
        // full width instead.
        row.setGravity(Gravity.CENTER);
        parent.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** 一栏的 LayoutParams：宽 0、权重 1、小边距。 */
    public static LinearLayout.LayoutParams col(LinearLayout parent) {
        int m = Design.dp(parent.getContext(), 4);
        // Width 0 with weight 1 splits the leftover width evenly, so two col() children each get
        // half of the row, less their 4 dp margins.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        p.setMargins(m, m, m, m);
        return p;
    }

    /** 带图标的操作按钮：竖排容器里占满一行，横排容器里按内容宽。 */
    public static Button action(Context ctx, LinearLayout parent, String text, int iconRes, Runnable onClick) {
        // Body size with 14 dp by 8 dp padding; button() has zeroed the minimum height, so the
        // next line restores the touch-target height.
        Button b = button(ctx, text, Design.fsBody(true), 14, 8);
        b.setMinHeight(Design.dp(ctx, Design.touchTarget(true)));
        // An icon id of 0 sets no tag, so paint() draws no icon for this button.
        if (iconRes != 0) b.setTag(iconRes);   // paint() 按焦点重染图标
        remote(b, Design.BUTTON_IDLE, onClick);
        // Orientation picks the width and margins: in a horizontal row the button wraps its text
        // and has 6 dp on all sides; in a vertical column it fills the width with 6 dp only above
        // and below.
        boolean row = parent.getOrientation() == LinearLayout.HORIZONTAL;
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                row ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int m = Design.dp(ctx, 6);
        p.setMargins(row ? m : 0, m, row ? m : 0, m);
        parent.addView(b, p);
        return b;
    }

    /** 可选中的小标签按钮；选中态在建时固定（点击后由调用方重建）。 */
    public static Button chip(Context ctx, LinearLayout parent, String text, boolean selected, Runnable onClick) {
        // Selection is shown twice, by the "✔ " prefix and by the fill colour.
        Button b = button(ctx, selected ? "✔ " + text : text, fsNote(), 12, 4);
        // 36 dp, lower than the touch target used by action(), so chips stay small.
        b.setMinHeight(Design.dp(ctx, 36));
        // Must come before remote(), whose first paint() reads isSelected() to choose ACCENT_MUTED
        // over the idle colour.
        b.setSelected(selected);
        remote(b, Design.BUTTON_IDLE, onClick);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int m = Design.dp(ctx, 4);
        p.setMargins(m, m, m, m);
        parent.addView(b, p);
        return b;
    }

    /** 紧凑按钮：去掉系统默认的最小宽高，由内边距定尺寸。 */
    static Button button(Context ctx, String text, int sp, int padH, int padV) {
        Button b = new Button(ctx);
        b.setText(text);
        b.setTextSize(sp);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        // Zeroes both the TextView limits and the View limits, since either pair would keep the
        // system size; padding alone then sets the size.
        b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0);
        b.setPadding(Design.dp(ctx, padH), Design.dp(ctx, padV), Design.dp(ctx, padH), Design.dp(ctx, padV));
        return b;
    }

    /** 遥控焦点样式 + 确认键点击；onClick 为 null 时只做样式。 */
    static <T extends TextView> T remote(T v, final int idle, final Runnable onClick) {
        v.setFocusable(true);
        // Lets a touch also give focus, so the focus listener repaints on touch as well as with
        // the remote.
        v.setFocusableInTouchMode(true);
        // Paints the unfocused look once, because the listener only runs on later focus changes.
        paint(v, false, idle);
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View view, boolean has) {
            paint((TextView) view, has, idle);
        }});
        // With a null onClick no listener is set, and the OK key's performClick then has nothing
        // to run.
        if (onClick != null) v.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { onClick.run(); } });
        // okKey consumes only the OK keys; arrows and other keys return false and keep normal
        // focus movement.
        v.setOnKeyListener(new View.OnKeyListener() { public boolean onKey(View view, int key, KeyEvent e) { return okKey(view, key, e); } });
        return v;
    }

    /** 遥控确认键（中心键 / 回车 / 小键盘回车）按下即点击；按住时随按键重复连续触发。 */
    static boolean okKey(View v, int key, KeyEvent e) {
        // Only key-down counts; the matching key-up is left unhandled.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            v.performClick();
            return true;
        }
        return false;
    }

    /** 焦点：绿底黄边深色粗字；无焦点：idle 底（选中时用 ACCENT_MUTED）白字。Integer tag 视为图标并同步着色。 */
    static void paint(TextView v, boolean focus, int idle) {
        // Any exception while painting is swallowed, leaving the view with the look it already
        // had.
        try {
            Context ctx = v.getContext();
            int r = Design.dp(ctx, Design.radiusControl(true));
            // Focus swaps both fill and stroke: ACCENT with a 3 dp FOCUS stroke, otherwise the
            // idle or muted fill with a 1 dp SEPARATOR stroke.
            v.setBackground(focus ? Design.round(r, Design.ACCENT, Design.FOCUS, Design.dp(ctx, 3))
                    : Design.round(r, v.isSelected() ? Design.ACCENT_MUTED : idle, Design.SEPARATOR, Design.dp(ctx, 1)));
            int fg = focus ? Design.ON_ACCENT : Design.TEXT_PRIMARY;
            v.setTextColor(fg);
            v.setTypeface(null, focus ? Typeface.BOLD : Typeface.NORMAL);
            Object tag = v.getTag();
            // Only action() sets an Integer tag, so chips never get an icon here.
            if (tag instanceof Integer) Design.setIcon(v, (Integer) tag, true, fg);
        } catch (Throwable ignored) {}
    }
}
