/*
 * Builds the TV home screen entirely in code: a title, a status line refreshed every two seconds
 * from QuizService, a scrolling content area, and a bottom tab bar whose index picks which board
 * is rebuilt into that area. onCreate loads Config and TaskStore and builds the view tree once,
 * then shows tab 1. It then either opens the consent screen, or starts QuizService, shows the splash ad and offers the
 * overlay-permission prompt. While the activity is resumed, a broadcast receiver reloads both
 * stores and redraws the current tab whenever the config-change action arrives. Tab 0 is guarded
 * by a parent password, which is asked for again each time the user comes back to it from another
 * tab.
 */
package com.quiz.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quiz.tv.ad.AdBanner;
import com.quiz.tv.ad.AdManager;

/**
 * 电视端主页：
 * - 底部 TabBar 切换解锁、答题参数、说明三个板块
 * - “直接答题”按当前参数打开练习页
 */
public class LauncherActivity extends Activity {

    private static final String TAG = "QuizGuard";
    /**
     * Colour palette as ARGB ints; C_CARD and C_GREEN are the idle and focused fills used by the
     * remote-focus styling below.
     */
    private static final int C_BG = 0xFF0D1B2A;
    private static final int C_CARD = 0xFF1B3A5C;
    private static final int C_GREEN = 0xFF06D6A0;
    private static final int C_TEXT = 0xFFFFFFFF;
    private static final int C_DIM = 0xFFD7E3EF;

    private final Context selfCtx = this;
    /**
     * Reloaded in onCreate, onResume and the config receiver, so boards always render the latest
     * stored values; the ads checkbox writes back through this same instance.
     */
    private Config cfg;
    private TaskSet taskSet;
    private LinearLayout root, content, tabs;
    private TextView stateLine;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Board on screen: 0 is unlock, 1 is question parameters, anything else is the info board. It
     * starts at 1 so buildRoot creates the tab bar with that tab selected before showTab(1) runs.
     */
    private int currentTab = 1;
    /**
     * Set only by the parent gate callback and cleared when showTab leaves tab 0, so one
     * verification covers a single stay on the unlock board.
     */
    private boolean unlockVerified = false;
    private long unlockVerifiedAt = 0L;

    /**
     * Self-rescheduling loop: each run updates stateLine and posts itself again two seconds later,
     * until onDestroy removes it.
     */
    private final Runnable tick = new Runnable() { public void run() {
        refreshState();
        handler.postDelayed(this, 2000);
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppCtx is initialised before the stores load, and the stores load before buildRoot
        // because the boards read cfg.
        AppCtx.init(this);
        cfg = Config.load(this);
        taskSet = TaskStore.load(this);
        buildRoot();
        // buildRoot must run first, because showTab writes into content and tabs.
        showTab(1);
        // Without consent, neither the service nor the overlay prompt starts; ConsentActivity is
        // launched on top, and a failure to start it is swallowed.
        if (!Consent.isAccepted(this)) {
            try { startActivity(new Intent(this, ConsentActivity.class)); } catch (Throwable ignored) {}
        } else {
            startService(new Intent(this, QuizService.class));
            // 开屏广告盖在窗口内容层上，自动结束后移除
            try { AdManager.get(this).showSplash(this, (ViewGroup) findViewById(android.R.id.content), null); } catch (Throwable t) { Log.w(TAG, "开屏广告失败（忽略）", t); }
            guideOverlayPermission();
        }
        // The first status refresh comes two seconds after creation, so stateLine stays blank
        // until then.
        handler.postDelayed(tick, 2000);
    }

    /**
     * Offers the overlay dialog only once while the gx_guide flag is kept. The flag is written
     * before the dialog is posted, so even if the dialog fails to show it is not offered again. It
     * returns at once when the overlay is already usable.
     */
    private void guideOverlayPermission() {
        try {
            if (PermissionUtil.overlayUsable(this)) return;
            SharedPreferences prefs = getSharedPreferences("gx_guide", MODE_PRIVATE);
            if (prefs.getBoolean("overlay_done", false)) return;
            prefs.edit().putBoolean("overlay_done", true).apply();
            // The dialog is posted 1.2 s later on the main looper instead of being shown
            // immediately; errors while building or showing it are ignored.
            handler.postDelayed(new Runnable() { public void run() {
                try {
                    new AlertDialog.Builder(LauncherActivity.this)
                            .setTitle("请开启悬浮窗权限")
                            .setMessage("观学宝电视版需要悬浮窗权限，才能在视频上方弹出答题界面。\n没有授权，计时到了也不会弹题。\n\n授权路径：系统设置 → 应用 → 观学宝 → 在其他应用上层显示")
                            .setPositiveButton("去开启", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                                PermissionUtil.requestOverlayPermission(LauncherActivity.this);
                            }})
                            .setNegativeButton("稍后再说", null)
                            .show();
                } catch (Throwable ignored) {}
            }}, 1200);
        } catch (Throwable ignored) {}
    }

    @Override protected void onResume() {
        super.onResume();
        // Stores are reloaded on every resume, so values saved elsewhere while this screen was
        // paused appear when the user returns.
        cfg = Config.load(this);
        taskSet = TaskStore.load(this);
        showTab(currentTab);
        try {
            // The receiver is created once and reused. Unregistering it first stops it being
            // registered twice; on the first resume it is not registered yet, and the exception
            // that raises is absorbed by the catch.
            if (cfgReceiver == null) cfgReceiver = new BroadcastReceiver() {
                public void onReceive(Context c, Intent i) {
                    // Delivered on the main thread, so it can reload and rebuild the current board
                    // directly.
                    try { cfg = Config.load(LauncherActivity.this); taskSet = TaskStore.load(LauncherActivity.this); showTab(currentTab); } catch (Throwable ignored2) {}
                }
            };
            unregisterReceiver(cfgReceiver);
        } catch (Throwable ignored) {}
        // Paired with the unregister in onPause, so config updates are received only while this
        // screen is in the foreground.
        try { registerReceiver(cfgReceiver, new IntentFilter("com.quiz.tv.action.CONFIG_CHANGED")); } catch (Throwable ignored) {}
    }

    @Override protected void onPause() {
        super.onPause();
        try { if (cfgReceiver != null) unregisterReceiver(cfgReceiver); } catch (Throwable ignored) {}
    }
    private BroadcastReceiver cfgReceiver = null;

    @Override protected void onDestroy() {
        super.onDestroy();
        // Stops the two-second status loop.
        handler.removeCallbacks(tick);
    }

    private void buildRoot() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(C_BG);
        // No bottom padding, so the tab bar sits against the lower screen edge.
        root.setPadding(Design.dp(this, 20), Design.dp(this, 12), Design.dp(this, 20), 0);
        setContentView(root);

        TextView brand = new TextView(this);
        String vname = "?";
        // Falls back to "?" when the package info lookup fails.
        try { vname = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable ignored) {}
        brand.setText("观学宝 · 电视端 · v" + vname);
        Design.setIcon(brand, R.drawable.ic_tv, true, C_TEXT);
        brand.setTextSize(Design.fsTitle(false));
        brand.setTextColor(C_TEXT);
        brand.setGravity(Gravity.CENTER);
        root.addView(brand);

        stateLine = new TextView(this);
        stateLine.setTextSize(Design.fsCaption(false));
        stateLine.setTextColor(C_DIM);
        stateLine.setGravity(Gravity.CENTER);
        stateLine.setPadding(Design.dp(selfCtx, 0), Design.dp(selfCtx, 6), Design.dp(selfCtx, 0), Design.dp(selfCtx, 6));
        root.addView(stateLine);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(content);
        // Zero height with weight 1 lets the scroll area take all the space left between the
        // status line and the tab bar.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        root.addView(scroll, sp);

        // Tab presses are routed straight into showTab.
        tabs = BottomTabs.create(this, currentTab, true, new BottomTabs.OnTab() {
            public void onTab(int index) { showTab(index); }
        });
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.addView(tabs, tp);
    }

    /**
     * Clears verification when leaving tab 0, records and highlights the new tab, empties content,
     * then builds the matching board. Example: going from tab 0 to tab 2 resets unlockVerified, so
     * returning to 0 asks for the password again; a reload that calls showTab(0) while already on
     * 0 keeps it.
     */
    private void showTab(int index) {
        boolean leavingUnlock = currentTab == 0 && index != 0;
        if (leavingUnlock) {
            unlockVerified = false;
            unlockVerifiedAt = 0L;
        }
        currentTab = index;
        BottomTabs.select(tabs, index, true);
        content.removeAllViews();
        if (index == 0) {
            if (!unlockVerified) {
                // Content stays empty until the gate approves. The callback marks the stay
                // verified and builds the unlock board only if tab 0 is still current, because the
                // user may have switched tabs while the gate was open.
                ParentGate.verifyAlways(this, "家长验证",
                        "进入【解锁】设置需要家长密码。",
                        new ParentGate.Approved() { public void onApproved() {
                            unlockVerified = currentTab == 0;
                            unlockVerifiedAt = System.currentTimeMillis();
                            if (currentTab == 0) buildUnlockBoard();
                        } });
            } else {
                buildUnlockBoard();
            }
        } else if (index == 1) buildQuestionBoard();
        else buildInfoBoard();
    }

    private void buildUnlockBoard() {
        // The unlock board is drawn by UnlockConfigView into content, and a compact banner is
        // appended after it.
        new UnlockConfigView(this, content, false, true, true, null).build();
        attachBoardAd();
    }

    private void buildQuestionBoard() {
        addOverlayNotice();
        TVLayout.head(content, "本机答题参数（只影响本机做题，不同步到电视）");
        // Panels builds the local parameter rows directly into content.
        Panels.addLocalParamRowsCompact(this, content);
        TVLayout.action(this, content, "直接答题（按当前参数）", R.drawable.ic_pencil, new Runnable() { public void run() {
            // If the practice screen cannot be opened, a short toast is shown instead.
            try { startActivity(new Intent(LauncherActivity.this, PracticeActivity.class)); } catch (Throwable t) { toast("无法打开练习页"); }
        }});
        // An empty spacer with weight 1 fills the remaining height, so the banner placed inside it
        // sits below the controls and stretches into the gap.
        LinearLayout spacer = new LinearLayout(this);
        spacer.setOrientation(LinearLayout.VERTICAL);
        content.addView(spacer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        attachBoardAd(spacer);
    }

    private void buildInfoBoard() {
        addOverlayNotice();
        TVLayout.head(content, "说明");
        LinearLayout act1 = TVLayout.twoCols(content);
        // Each action opens SettingsActivity, with the gx_section extra naming the section to
        // show: pwd, permission or about.
        TVLayout.action(this, act1, "家长密码修改（需密码）", R.drawable.ic_shield, new Runnable() { public void run() {
            startActivity(new Intent(LauncherActivity.this, SettingsActivity.class).putExtra("gx_section", "pwd"));
        }});
        TVLayout.action(this, act1, "权限与授权（含悬浮窗）", R.drawable.ic_info, new Runnable() { public void run() {
            startActivity(new Intent(LauncherActivity.this, SettingsActivity.class).putExtra("gx_section", "permission"));
        }});
        LinearLayout act2 = TVLayout.twoCols(content);
        TVLayout.action(this, act2, "关于观学宝", R.drawable.ic_info, new Runnable() { public void run() {
            startActivity(new Intent(LauncherActivity.this, SettingsActivity.class).putExtra("gx_section", "about"));
        }});
        CheckBox adOpt = new CheckBox(this);
        adOpt.setText("允许展示广告（关闭后全程不加载任何广告）");
        adOpt.setTextSize(TVLayout.fsNote());
        adOpt.setTextColor(C_TEXT);
        // The checkbox mirrors cfg.adsEnabled and saves every toggle at once through cfg.save.
        adOpt.setChecked(cfg.adsEnabled);
        adOpt.setPadding(Design.dp(this, 10), Design.dp(this, 4), Design.dp(this, 10), Design.dp(this, 2));
        adOpt.setMinHeight(Design.dp(this, 40));
        adOpt.setFocusable(true);
        adOpt.setFocusableInTouchMode(true);
        adOpt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                cfg.adsEnabled = checked; cfg.save(LauncherActivity.this);
            }
        });
        content.addView(adOpt);
        TVLayout.note(content, "电视版需要在视频上方弹题，记得开启悬浮窗权限。", 0xFF9FB3C8);
    }

    /**
     * Adds a warning card with a shortcut to the permission screen only when the overlay is not
     * usable; any failure is logged and the board is built without it.
     */
    private void addOverlayNotice() {
        try {
            if (PermissionUtil.overlayUsable(this)) return;
            LinearLayout box = TVLayout.card(content);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView msg = new TextView(this);
            msg.setText("悬浮窗权限未开启：开启后到点才能弹题");
            msg.setTextSize(TVLayout.fsNote());
            msg.setTextColor(0xFFFFD166);
            msg.setIncludeFontPadding(false);
            row.addView(msg, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TVLayout.action(this, row, "去开启", R.drawable.ic_info, new Runnable() { public void run() {
                PermissionUtil.requestOverlayPermission(LauncherActivity.this);
            }});
            box.addView(row);
        } catch (Throwable t) { Log.w(TAG, "挂载悬浮窗提示失败（忽略）", t); }
    }

    private void attachBoardAd() { attachBoardAd(null); }
    /**
     * A null host falls back to content. A non-null host gets the banner stretched (height 0,
     * weight 1), while content gets a fixed compact height. When no banner is created, or anything
     * throws, a transparent placeholder of the same size is added instead so the layout keeps its
     * shape.
     */
    private void attachBoardAd(final LinearLayout host) {
        final LinearLayout target = host != null ? host : content;
        try {
            final AdManager am = AdManager.get(this);
            final AdBanner banner = am.createBanner(this, "board_banner");
            if (banner == null) { addAdPlaceholder(target, host != null); return; }
            // Closing the banner removes it from the same container it was added to.
            banner.setOnClosed(new Runnable() { public void run() { try { target.removeView(banner); } catch (Throwable ignored) {} }});
            target.addView(banner, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    host != null ? 0 : AdBanner.compactHeight(this),
                    host != null ? 1 : 0));
            // The ad is requested into the banner's content view only after the banner is already
            // in the layout.
            am.showBanner(this, banner.content(), null);
        } catch (Throwable t) {
            Log.w(TAG, "挂载板块横幅失败（忽略）: " + t);
            addAdPlaceholder(target, host != null);
        }
    }
    /**
     * stretch matches the banner sizing: zero height with weight 1, or the compact fixed height
     * with no weight.
     */
    private void addAdPlaceholder(LinearLayout target, boolean stretch) {
        try { View ph = new View(this); ph.setBackgroundColor(Color.TRANSPARENT);
            target.addView(ph, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, stretch ? 0 : AdBanner.compactHeight(this), stretch ? 1 : 0));
        } catch (Throwable ignored) {}
    }

    /**
     * A null or empty status keeps the previous text, and errors are caught so the tick loop keeps
     * rescheduling.
     */
    private void refreshState() { try { String s = QuizService.statusLine(this); if (!TextUtils.isEmpty(s)) stateLine.setText(s); } catch (Throwable ignored) {} }
    /**
     * Builds a full-width button with remote-focus styling. The icon resource goes into the view
     * tag before focusable is called, so the focus listener can recolour the icon.
     */
    private void bigButton(LinearLayout parent, String text, int icon, final Runnable action) {
        Button b = new Button(this); b.setText(text); b.setTextSize(Design.fsBody(false)); b.setTextColor(C_TEXT);
        b.setGravity(Gravity.CENTER); b.setPadding(Design.dp(this,16), Design.dp(this,12), Design.dp(this,16), Design.dp(this,12));
        b.setMinHeight(Design.dp(this, Design.touchTarget(false))); b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { action.run(); } });
        if (icon != 0) b.setTag(icon);
        focusable(b, C_CARD);
        if (icon != 0) Design.setIcon(b, icon, true, C_TEXT);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, Design.dp(this, Design.gapSm(false)), 0, Design.dp(this, Design.gapSm(false))); b.setLayoutParams(p); parent.addView(b);
    }

    /**
     * Gives the view a rounded idle background and makes it reachable by remote. On focus it
     * switches to a green fill with a yellow border and dark bold text; on blur it restores the
     * idle fill and normal white text. Any Integer tag is treated as an icon resource and
     * recoloured to match.
     */
    private void focusable(View v, final int idle) {
        try {
            v.setBackground(round(idle)); v.setFocusable(true); v.setFocusableInTouchMode(true);
            v.setOnFocusChangeListener(new View.OnFocusChangeListener() { public void onFocusChange(View view, boolean has) {
                try {
                    if (has) { GradientDrawable g = new GradientDrawable(); g.setCornerRadius(Design.dp(view.getContext(), Design.radiusControl(false))); g.setColor(C_GREEN); g.setStroke(Design.dp(view.getContext(),3), 0xFFFFD166); view.setBackground(g); if (view instanceof TextView) { ((TextView) view).setTextColor(0xFF06281F); ((TextView) view).setTypeface(null, Typeface.BOLD); } }
                    else { view.setBackground(round(idle)); if (view instanceof TextView) { ((TextView) view).setTextColor(C_TEXT); ((TextView) view).setTypeface(null, Typeface.NORMAL); } }
                    Object tag = view.getTag(); if (tag instanceof Integer && view instanceof TextView) Design.setIcon((TextView) view, (Integer) tag, true, has ? 0xFF06281F : C_TEXT);
                } catch (Throwable ignored) {}
            }});
            // 遥控器确认键（中心键 / 回车 / 小键盘回车）触发点击
            v.setOnKeyListener(new View.OnKeyListener() { public boolean onKey(View view, int key, KeyEvent event) {
                // Only key-down is handled, so one press fires one click and key-up falls through.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                // Only Buttons get performClick, but the key is consumed for any view with this
                // listener.
                if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER) { if (view instanceof Button) ((Button) view).performClick(); return true; }
                return false;
            }});
        } catch (Throwable ignored) {}
    }
    /**
     * Idle background: corners at the control radius, the given fill colour and a 1 dp translucent
     * stroke.
     */
    private GradientDrawable round(int color) { GradientDrawable g = new GradientDrawable(); g.setCornerRadius(Design.dp(this, Design.radiusControl(false))); g.setColor(color); g.setStroke(Design.dp(this,1), 0x1FFFFFFF); return g; }
    /**
     * Errors while showing the toast are swallowed.
     */
    private void toast(String s) { try { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {} }
}
