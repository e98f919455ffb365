/*
 * Shows the consent screen and, once consent is stored, starts QuizService and hands over to
 * SettingsActivity. onCreate loads Config only to choose between a touch and a remote-control
 * layout, which drives every size, padding and focus choice below. If Consent already reports
 * acceptance, proceed runs before any view is built, so returning users never see the screen.
 * Agree stores consent and proceeds, disagree just finishes, and the link opens the full policy in
 * a dialog.
 */
package com.quiz.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 用户协议 / 隐私政策同意页。
 *
 * 首次进入时必须先同意，才进入家长设置页；不同意则退出。
 */
public class ConsentActivity extends Activity {

    private final Context selfCtx = this;
    /**
     * Set once in onCreate before any view is built; tv and btn read it, so it must be set before
     * they are called.
     */
    private boolean touchMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCtx.init(this);
        Config cfg = Config.load(this);
        touchMode = DeviceMode.isTouch(this, cfg.uiMode);
        DeviceMode.applyOrientation(this, touchMode);

        // 已同意过：直接进入设置页，不再打扰
        if (Consent.isAccepted(this)) {
            // Returning here skips setContentView entirely, since proceed finishes the activity.
            proceed();
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(0xFF0d1b2a);
        root.setPadding(Design.dp(selfCtx, touchMode ? 24 : 50), Design.dp(selfCtx, touchMode ? 20 : 40),
                Design.dp(selfCtx, touchMode ? 24 : 50), Design.dp(selfCtx, touchMode ? 20 : 40));
        setContentView(root);

        TextView title = tv(getString(R.string.consent_title), touchMode ? 28 : 40, 0xFFFFD166);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView summary = tv(getString(R.string.consent_summary), touchMode ? 17 : 24, 0xFF8ECAE6);
        summary.setGravity(Gravity.CENTER);
        summary.setPadding(Design.dp(selfCtx, 0), Design.dp(selfCtx, touchMode ? 10 : 18), Design.dp(selfCtx, 0), Design.dp(selfCtx, touchMode ? 10 : 18));
        root.addView(summary);

        TextView body = tv(getString(R.string.consent_points), touchMode ? 16 : 22, 0xFFE0E6ED);
        body.setLineSpacing(6f, 1.2f);
        body.setGravity(Gravity.START);
        ScrollView sv = new ScrollView(this);
        // A focusable scroll view lets a remote's D-pad move into the terms and scroll them.
        sv.setFocusable(true);
        sv.setFocusableInTouchMode(true);
        sv.addView(body);
        // Height 0 with weight 1 gives the terms whatever space the title, summary, link and
        // buttons leave, so the buttons stay on screen however long the text is.
        LinearLayout.LayoutParams svp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        svp.topMargin = touchMode ? 6 : 12;
        root.addView(sv, svp);

        // 完整隐私政策入口（链接式按钮）
        TextView viewFull = tv("▶ 查看完整《隐私政策与广告说明》", touchMode ? 16 : 22, 0xFF06D6A0);
        viewFull.setPadding(Design.dp(selfCtx, 0), Design.dp(selfCtx, touchMode ? 10 : 16), Design.dp(selfCtx, 0), Design.dp(selfCtx, touchMode ? 6 : 12));
        viewFull.setGravity(Gravity.CENTER);
        root.addView(viewFull);
        viewFull.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showFullPolicy(); }
        });
        // Focusable so remote users can reach the link with the D-pad.
        viewFull.setFocusable(true);
        viewFull.setFocusableInTouchMode(true);

        LinearLayout btnRow = new LinearLayout(this);
        // Touch layouts stack the buttons vertically; remote layouts place them side by side.
        btnRow.setOrientation(touchMode ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        final Button agree = btn(getString(R.string.consent_agree), 0xFF06D6A0);
        Button disagree = btn(getString(R.string.consent_disagree), 0xFFB3261E);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Consent.accept(ConsentActivity.this);
                proceed();
            }
        });
        disagree.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish(); // 不同意 → 退出
            }
        });
        btnRow.addView(agree);
        btnRow.addView(disagree);
        root.addView(btnRow);

        if (!touchMode) {
            // 默认焦点落在"同意"上
            root.post(new Runnable() { @Override public void run() {
                try { agree.requestFocus(); } catch (Throwable ignore) { }
            }});
        }
    }

    /** 同意后：启动守护服务，进入设置页。 */
    private void proceed() {
        // A failure to start the service or open settings is logged and does not stop the other
        // step; the activity finishes in every case, including when reached straight from
        // onCreate.
        try {
            startForegroundService(new Intent(this, QuizService.class));
        } catch (Throwable t) {
            Log.w(TAG, "启动守护服务失败", t);
        }
        try {
            Intent i = new Intent(this, SettingsActivity.class);
            // REORDER_TO_FRONT brings an existing SettingsActivity forward instead of stacking a
            // second copy.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        } catch (Throwable t) {
            Log.w(TAG, "跳转家长设置失败", t);
        }
        finish();
    }

    /** 弹出完整隐私政策。 */
    private void showFullPolicy() {
        try {
            ScrollView sv = PrivacyPolicyView.build(selfCtx, getString(R.string.privacy_policy), !touchMode);
            try {
                // The dialog content is capped at 62% of screen height, for example 669 px on a
                // 1080 px-tall screen, so a long policy scrolls inside the dialog.
                int h = (int) (selfCtx.getResources().getDisplayMetrics().heightPixels * 0.62f);
                sv.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, h));
            } catch (Throwable ignore) { }
            // Any failure building or showing the dialog is logged, and the consent screen stays
            // as it was.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.consent_full_title))
                    .setView(sv)
                    .setPositiveButton("我知道了", null)
                    .show();
        } catch (Throwable t) {
            Log.w(TAG, "展示隐私政策失败", t);
        }
    }

    // === 视图工具 ===

    private TextView tv(String text, int sp, int colorArgb) {
        TextView t = new TextView(this);
        t.setText(text);
        // Sizes are in sp, the TextView default unit, and every label built here is bold.
        t.setTextSize(sp);
        t.setTextColor(colorArgb);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private Button btn(String label, int bgColor) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextSize(touchMode ? 17 : 24);
        b.setTextColor(0xFFFFFFFF);
        b.setBackgroundColor(bgColor);
        b.setPadding(Design.dp(selfCtx, touchMode ? 18 : 30), Design.dp(selfCtx, touchMode ? 12 : 16), Design.dp(selfCtx, touchMode ? 18 : 30), Design.dp(selfCtx, touchMode ? 12 : 16));
        // For remote use only: buttons become focusable and swap to a white background with dark
        // text while focused, so the selection stays visible; unfocused, they return to their own
        // colour.
        if (!touchMode) {
            b.setFocusable(true);
            b.setFocusableInTouchMode(true);
            b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override public void onFocusChange(View v, boolean hasFocus) {
                    v.setBackgroundColor(hasFocus ? 0xFFFFFFFF : bgColor);
                    ((Button) v).setTextColor(hasFocus ? 0xFF0d1b2a : 0xFFFFFFFF);
                }
            });
        }
        return b;
    }

    private static final String TAG = "QuizGuard";
}
