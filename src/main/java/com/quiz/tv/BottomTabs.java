/*
 * The tab bar at the foot of the TV home screen: three equal tabs (解锁 / 答题参数 / 说明) with
 * icons and the remote focus look. select() marks one tab as selected (muted accent fill) and
 * leaves the others idle; a press hands the tab's index to OnTab.
 */
package com.quiz.tv;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 底部三个板块切换按钮。 */
public final class BottomTabs {

    public interface OnTab { void onTab(int index); }

    private static final String[] LABELS = { "解锁", "答题参数", "说明" };
    private static final int[] ICONS = { R.drawable.ic_unlock, R.drawable.ic_sliders, R.drawable.ic_info };

    private BottomTabs() {}

    public static LinearLayout create(Activity act, int selected, boolean tv, final OnTab onTab) {
        LinearLayout row = new LinearLayout(act);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(Design.SURFACE);
        int p = Design.dp(act, Design.gapSm(tv) / 2);
        row.setPadding(p, p, p, p);
        for (int i = 0; i < LABELS.length; i++) {
            final int index = i;
            Button b = TVLayout.button(act, LABELS[i], Design.fsBody(tv), 12, 8);
            b.setTag(ICONS[i]);   // 图标随焦点重染
            TVLayout.remote(b, Design.BUTTON_IDLE, new Runnable() { public void run() { onTab.onTab(index); } });
            row.addView(b, TVLayout.col(row));
        }
        select(row, selected, tv);
        return row;
    }

    /** 标记选中的板块；有焦点的按钮保持焦点样式。 */
    public static void select(LinearLayout tabs, int index, boolean tv) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView b = (TextView) tabs.getChildAt(i);
            b.setSelected(i == index);
            TVLayout.paint(b, b.hasFocus(), Design.BUTTON_IDLE);
        }
    }
}
