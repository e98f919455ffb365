/*
 * Stepper controls: a label, then − value +. The − and + buttons (and, on a full row, D-pad
 * left/right on the focused value, where OK steps forward) move val[0] one step within [min, max]
 * (wrapping when asked) or through a list of choice ids (always wrapping), run onChange, then show
 * the value with its unit or the choice's label, so a value onChange corrects is shown corrected.
 * A row puts label and stepper side by side; a cell, for two-column boards, stacks them at the
 * compact size and leaves the value out of focus, so the remote moves across the buttons of both
 * columns. All four entry points share one core and return the value view.
 */
package com.quiz.tv;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 步进器：「标签  −  值  +」，数值区间或离散选项。 */
public final class StepperRow {

    private static final String TAG = "QuizGuard";

    private StepperRow() {}

    public static TextView build(Activity act, LinearLayout parent, String label, int[] val, int min, int max,
                                 boolean wrap, String unit, boolean tv, Runnable onChange) {
        return core(act, parent, label, val, min, max, wrap, unit, null, null, tv, false, onChange);
    }

    public static TextView buildCell(Activity act, LinearLayout parent, String label, int[] val, int min, int max,
                                     boolean wrap, String unit, Runnable onChange) {
        return core(act, parent, label, val, min, max, wrap, unit, null, null, true, true, onChange);
    }

    public static TextView buildChoice(Activity act, LinearLayout parent, String label, int[] val, int[] ids,
                                       String[] labels, boolean tv, Runnable onChange) {
        return core(act, parent, label, val, 0, ids.length - 1, true, "", ids, labels, tv, false, onChange);
    }

    public static TextView buildChoiceCell(Activity act, LinearLayout parent, String label, int[] val, int[] ids,
                                           String[] labels, Runnable onChange) {
        return core(act, parent, label, val, 0, ids.length - 1, true, "", ids, labels, true, true, onChange);
    }

    /** ids 非空时按下标在 [min,max] 里走，val[0] 存的是 ids 里的值。 */
    private static TextView core(Activity act, LinearLayout parent, String label, final int[] val, final int min,
                                 final int max, final boolean wrap, final String unit, final int[] ids,
                                 final String[] labels, boolean tv, boolean cell, final Runnable onChange) {
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(cell ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        box.setGravity(cell ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
        box.setPadding(0, Design.dp(act, 4), 0, Design.dp(act, 4));
        parent.addView(box, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView lbl = new TextView(act);
        lbl.setText(label);
        lbl.setTextSize(Design.fsLabel(tv));
        lbl.setTextColor(Design.TEXT_SECONDARY);
        box.addView(lbl, cell ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout ctl = box;
        if (cell) {
            ctl = new LinearLayout(act);
            ctl.setOrientation(LinearLayout.HORIZONTAL);
            ctl.setGravity(Gravity.CENTER);
            box.addView(ctl);
        }

        final TextView value = new TextView(act);
        value.setTextSize(Design.fsBody(tv));
        value.setTextColor(Design.TEXT_PRIMARY);
        value.setTypeface(null, Typeface.BOLD);
        value.setGravity(Gravity.CENTER);
        value.setMinWidth(Design.dp(act, tv ? 96 : 128));
        value.setPadding(Design.dp(act, 8), Design.dp(act, 4), Design.dp(act, 8), Design.dp(act, 4));
        final Runnable paint = new Runnable() { public void run() {
            if (ids == null) { value.setText(val[0] + (unit == null ? "" : unit)); return; }
            int i = indexOf(ids, val[0]);
            value.setText(labels[i < 0 ? 0 : i]);   // 不在选项里时按首项显示（步进也落回首项）
        }};
        final Step step = new Step() { public void by(int d) {
            int cur = ids == null ? val[0] : indexOf(ids, val[0]);
            int n = (ids != null && cur < 0) ? min : cur + d;
            if (n > max) n = wrap ? min : max;
            if (n < min) n = wrap ? max : min;
            int nv = ids == null ? n : ids[n];
            if (nv != val[0]) {
                val[0] = nv;
                try { if (onChange != null) onChange.run(); } catch (Throwable t) { Log.w(TAG, "步进回调失败", t); }
            }
            paint.run();
        }};
        paint.run();

        int sp = Design.fsBody(tv);
        int edge = Design.dp(act, tv ? 36 : Design.touchTarget(true));
        Button minus = TVLayout.remote(TVLayout.button(act, "−", sp, 10, 2), Design.BUTTON_IDLE, new Runnable() { public void run() { step.by(-1); } });
        Button plus = TVLayout.remote(TVLayout.button(act, "+", sp, 10, 2), Design.BUTTON_IDLE, new Runnable() { public void run() { step.by(1); } });
        ctl.addView(minus, new LinearLayout.LayoutParams(edge, edge));
        ctl.addView(value);
        ctl.addView(plus, new LinearLayout.LayoutParams(edge, edge));

        if (!cell) {
            // 整行版：值本身可获焦点，左右键步进，确认键向前一步
            TVLayout.remote(value, Design.SURFACE, new Runnable() { public void run() { step.by(1); } });
            value.setOnKeyListener(new View.OnKeyListener() { public boolean onKey(View v, int key, KeyEvent e) {
                if (e.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_LEFT) { step.by(-1); return true; }
                if (e.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_RIGHT) { step.by(1); return true; }
                return TVLayout.okKey(v, key, e);
            }});
        }
        return value;
    }

    private interface Step { void by(int d); }

    private static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }
}
