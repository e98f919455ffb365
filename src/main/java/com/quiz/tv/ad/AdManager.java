/*
 * Acts as the single process-wide coordinator that decides whether ads run and drives them through
 * one AdProvider. Splash display and banner creation first check consent, the parental switch and
 * AdPolicy. init then picks a reflective provider if the TV SDK is present, otherwise the mock or
 * none. Splash and banner requests attach to views the caller supplies. Main-looper Handler
 * timeouts make sure the caller's continuation or failure callback still runs if the SDK never
 * answers. destroy drops the provider and every pending timeout, so the next request initializes
 * from scratch.
 */
package com.quiz.tv.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.quiz.tv.Config;
import com.quiz.tv.Consent;

/**
 * 广告总调度器（单例）。
 *
 *  - 开屏 [showSplash]：挂在宿主容器上，定时自动结束，不阻塞进入。
 *  - 横幅 [createBanner] / [showBanner]：失败或超时时隐藏横幅。
 *  - [destroy] 释放供应方并取消所有待执行的回调。
 *
 * 任何步骤抛异常都被吞掉并记录日志。
 */
public final class AdManager {
    private static final String TAG = "QuizAd";

    private static AdManager sInstance;

    /**
     * Whoever calls first fixes appContext; contexts passed to later get calls are ignored.
     */
    public static synchronized AdManager get(Context ctx) {
        if (sInstance == null) sInstance = new AdManager(ctx);
        return sInstance;
    }

    private final Context appContext;
    /**
     * Every timeout posts to the main looper, so view changes made in those runnables happen on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdProvider provider;
    private boolean initialized = false;
    /** provider 为 MockAdProvider 时，用于模拟加载失败。 */
    private boolean mockFail = false;

    private AdManager(Context ctx) {
        this.appContext = ctx.getApplicationContext();
    }

    /**
     * 广告是否启用 = 用户已同意协议 && 家长总开关(Config.adsEnabled)。
     */
    public boolean isEnabled() {
        // Evaluated on every call rather than cached, but once a provider exists, turning ads off
        // does not remove it.
        if (!Consent.isAccepted(appContext)) return false;
        return Config.load(appContext).adsEnabled;
    }

    /** 当前使用的广告源名称。 */
    public String providerName() {
        return provider == null ? "none" : provider.name();
    }

    /** 延迟初始化广告引擎（仅在广告启用时生效）。 */
    public synchronized void init(Context ctx) {
        // initialized stays true until destroy, so later calls return here even if ads have since
        // been switched off.
        if (initialized) return;
        if (!isEnabled()) {
            Log.i(TAG, "家长已关闭广告，跳过初始化");
            return;
        }
        try {
            AdProvider real = null;
            ReflectAdProvider.Spec spec = AdConfig.tvSpec();
            if (ReflectAdProvider.sdkAvailable(spec)) {
                real = new ReflectAdProvider(spec);
            }
            if (real != null) {
                provider = real;
            } else if (AdConfig.USE_MOCK_WHEN_SDK_MISSING) {
                provider = new MockAdProvider();
            } else {
                provider = null;
            }
            if (provider != null) {
                provider.init(ctx);
                // Passes on a setMockFail choice made before the provider existed.
                if (provider instanceof MockAdProvider) {
                    ((MockAdProvider) provider).setSimulateFail(mockFail);
                }
                // Set only when a provider exists; with none, every later call probes for the SDK
                // again.
                initialized = true;
                Log.i(TAG, "广告模块就绪，供应方=" + provider.name()
                    + "，未成年人模式=" + AdConfig.CHILD_DIRECTED);
            } else {
                Log.i(TAG, "无可用广告供应方，功能不受影响");
            }
        } catch (Throwable t) {
            // 兜底：初始化任何失败都静默降级
            Log.w(TAG, "广告模块初始化失败（静默降级）: " + t);
            // initialized is left false, so the next request retries initialization.
            provider = null;
        }
    }

    // ---------------------------------------------------------------
    // 开屏广告（定时自动消失，不阻塞进入）
    // ---------------------------------------------------------------
    public void showSplash(Context ctx, ViewGroup host, Runnable onFinish) {
        if (!isEnabled()) { safeRun(onFinish); return; }
        if (!AdPolicy.isAllowed(AdPolicy.PLACEMENT_SPLASH)) { safeRun(onFinish); return; }
        init(ctx);
        if (provider == null) { safeRun(onFinish); return; }

        final AdSplash splash = new AdSplash(ctx, (int) AdConfig.SPLASH_AUTO_SKIP_MS);
        splash.setOnFinish(new Runnable() {
            @Override public void run() {
                // 从 host 移除开屏层
                try {
                    if (host != null) host.removeView(splash);
                } catch (Throwable ignored) {}
                safeRun(onFinish);
            }
        });
        try {
            host.addView(splash, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Throwable t) {
            Log.w(TAG, "挂载启动广告失败: " + t);
            safeRun(onFinish);
            return;
        }
        // 给跳过按钮焦点，便于遥控器操作
        splash.focusSkip();

        // 安全兜底：确保 finish 最终被调用
        handler.postDelayed(new Runnable() {
            // Fallback after REQUEST_TIMEOUT_MS (8000 ms), which is longer than the 5000 ms
            // auto-skip given to AdSplash, so finish is reached even if the SDK never calls back.
            @Override public void run() { splash.finish(); }
        }, AdConfig.REQUEST_TIMEOUT_MS);

        try {
            provider.loadSplash(ctx, splash, new AdProvider.LoadCallback() {
                @Override public void onLoaded(Object adData) {
                    // 成功时不主动结束，由自动跳过或用户跳过结束；无数据时重新聚焦跳过按钮
                    if (adData == null) splash.focusSkip();
                }
                @Override public void onFailed(String reason) {
                    Log.w(TAG, "启动广告加载失败，跳过: " + reason);
                    splash.finish();
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "拉取启动广告异常，跳过: " + t);
            splash.finish();
        }
    }

    // ---------------------------------------------------------------
    // 横幅
    // ---------------------------------------------------------------

    /** 创建设置页横幅（带关闭按钮），由 [showBanner] 填充广告内容。 */
    public AdBanner createBanner(Context ctx) {
        // "settings_banner" is only checked against AdPolicy; it is not handed to the provider.
        return createBanner(ctx, AdPolicy.PLACEMENT_SETTINGS_BANNER);
    }

    /** 指定广告位创建横幅；广告未启用、广告位不允许或无供应方时返回 null。 */
    public AdBanner createBanner(Context ctx, String slotId) {
        if (!isEnabled()) return null;
        if (!AdPolicy.isAllowed(slotId)) return null;
        init(ctx);
        if (provider == null) return null;
        try {
            // The one-argument constructor always shows the close button; the banner starts empty
            // until showBanner fills it.
            return new AdBanner(ctx);
        } catch (Throwable t) {
            Log.w(TAG, "创建广告横幅失败: " + t);
            return null;
        }
    }

    /**
     * 为横幅填充广告。
     * 加载失败或超时 → 容器隐藏，并回调 onFailed。
     */
    public void showBanner(Context ctx, final ViewGroup container, final AdProvider.LoadCallback cb) {
        // Unlike createBanner, this does not check isEnabled or AdPolicy itself; with a provider
        // already in place it loads straight away.
        if (provider == null) init(ctx);
        if (container == null || provider == null) {
            if (cb != null) cb.onFailed("无可用广告供应方");
            return;
        }
        // 用于去重：首次决议（加载成功/失败/超时）后忽略其余回调
        final boolean[] done = {false};
        // 超时保护：SDK 长时间既不 onLoaded 也不 onFailed 时按失败处理
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                // The first of timeout, onLoaded, onFailed or a thrown exception wins. For
                // example, a success arriving at 9000 ms, after the 8000 ms timeout, is dropped.
                if (done[0]) return;
                done[0] = true;
                Log.w(TAG, "广告加载超时，静默降级");
                hideContainer(container);
                if (cb != null) cb.onFailed("加载超时");
            }
        }, AdConfig.REQUEST_TIMEOUT_MS);
        try { provider.loadBanner(ctx, container, new AdProvider.LoadCallback() {
            @Override public void onLoaded(Object adData) {
                if (done[0]) return;
                done[0] = true;
                // Runs only when the caller passed the banner itself; if it passed
                // banner.content(), onAdLoaded is not called here.
                if (container instanceof AdBanner) ((AdBanner) container).onAdLoaded();
                if (cb != null) cb.onLoaded(adData);
            }
            @Override public void onFailed(String reason) {
                if (done[0]) return;
                done[0] = true;
                Log.w(TAG, "横幅广告加载失败，静默降级: " + reason);
                hideContainer(container);
                if (cb != null) cb.onFailed(reason);
            }
        }); } catch (Throwable t) {
            // A provider may call back synchronously and then throw, so the flag is checked on
            // this path as well.
            if (done[0]) return;
            done[0] = true;
            Log.w(TAG, "拉取横幅异常: " + t);
            hideContainer(container);
            if (cb != null) cb.onFailed(String.valueOf(t.getMessage()));
        }
    }

    /** 隐藏广告容器，并通知最近的 AdBanner 祖先加载失败。 */
    private void hideContainer(ViewGroup container) {
        try {
            // Hides the container even when it is an AdBanner's content, then walks up the parents
            // so only the nearest AdBanner ancestor is also notified and hidden.
            container.setVisibility(View.GONE);
            ViewParent p = container.getParent();
            while (p != null) {
                if (p instanceof AdBanner) { ((AdBanner) p).onAdFailed("加载失败"); break; }
                p = p.getParent();
            }
        } catch (Throwable ignored) {}
    }

    // ---------------------------------------------------------------
    // 模拟加载失败开关
    // ---------------------------------------------------------------

    /**
     * 设置 MockAdProvider 是否模拟加载失败，用于验证失败路径。
     */
    public void setMockFail(boolean fail) {
        // Stored even when there is no provider, so init can apply it to a mock created later.
        this.mockFail = fail;
        Log.i(TAG, "测试广告模拟失败=" + this.mockFail);
        try {
            if (provider instanceof MockAdProvider) {
                ((MockAdProvider) provider).setSimulateFail(this.mockFail);
                Log.i(TAG, "测试广告模拟失败=" + this.mockFail);
            }
        } catch (Throwable t) {
            Log.w(TAG, "设置模拟失败状态出错: " + t);
        }
    }

    // ---------------------------------------------------------------
    // 生命周期 / 兜底
    // ---------------------------------------------------------------

    public synchronized void destroy() {
        try {
            if (provider != null) provider.destroy();
        } catch (Throwable ignored) {}
        // Clearing initialized lets the next request build a fresh provider.
        provider = null;
        initialized = false;
        // Drops every pending splash and banner timeout, so none of their runnables fire after
        // destroy.
        handler.removeCallbacksAndMessages(null);
    }

    private void safeRun(Runnable r) {
        // Exceptions from the caller's continuation are logged and swallowed, so they cannot
        // escape into view or Handler callbacks.
        if (r == null) return;
        try { r.run(); } catch (Throwable t) {
            Log.w(TAG, "回调执行失败: " + t);
        }
    }
}
