/*
 * ScrollView for remote-control use that moves about three quarters of its height per D-pad up or
 * down press and, once it can no longer scroll down, passes focus to a chosen view. Other keys,
 * and an up press at the top, go to ScrollView's own handling.
 */
package com.quiz.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * 轻量 ScrollView 子类：把 D-pad 上下键转成按页滚动。
 *
 * 覆写 onKeyDown，让 DPAD_UP/DOWN 转成按页 scrollBy；向下到底时把焦点交给
 * 指定的下一个目标，其余情况交给系统处理。
 */
public class TvScrollView extends ScrollView {

    public TvScrollView(Context c) { super(c); init(); }
    public TvScrollView(Context c, AttributeSet a) { super(c, a); init(); }
    public TvScrollView(Context c, AttributeSet a, int d) { super(c, a, d); init(); }

    private void init() {
        // Made focusable so the view itself can hold focus and receive the D-pad presses handled
        // below.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setVerticalScrollBarEnabled(true);
        // With fading off the scroll bar keeps showing as a position cue.
        setScrollBarFadeDuration(0);
        setScrollbarFadingEnabled(false);
    }

    private View nextFocusTarget;

    /** 焦点尝试向下移出 ScrollView 时要交接去的目标（例如保存按钮） */
    public void setNextFocusTarget(View v) { this.nextFocusTarget = v; }

    private int page() {
        int h = getHeight();
        // E.g. height 600 gives 450, height 100 gives 75 raised to 80, and height 0 before layout
        // uses 200.
        return h > 0 ? Math.max(80, h * 3 / 4) : 200;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (canScrollVertically(-1)) {
                    scrollBy(0, -page());
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (canScrollVertically(1)) {
                    scrollBy(0, page());
                    return true;
                }
                // 到底：把焦点交给指定的下一个目标
                if (nextFocusTarget != null && nextFocusTarget.isFocusable()) {
                    nextFocusTarget.requestFocus();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
