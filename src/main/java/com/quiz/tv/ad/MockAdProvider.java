package com.quiz.tv.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 内置模拟广告提供方（无需任何厂商 SDK）。用于在真实 SDK 接入前验证
 * “广告位-展示-跳过/横幅”链路。仅用于开发验证，不产生真实广告。
 */
public class MockAdProvider implements AdProvider {

    private static final long SIMULATE_DELAY_MS = 600;
    /**
     * Bound to the main looper, so the callbacks and the view changes made in them run on the UI
     * thread, whatever thread called load.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** 置为 true 可模拟加载失败。 */
    private boolean simulateFail = false;

    public void setSimulateFail(boolean fail) { this.simulateFail = fail; }

    @Override
    public String name() {
        return "mock";
    }

    @Override
    public void init(Context context) {
        // 模拟立即就绪
        Log.i("QuizAd", "使用内置测试广告（当贝 SDK 未接入）");
    }

    @Override
    public void loadSplash(Context context, final AdSplash splash, final LoadCallback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (simulateFail) {
                    callback.onFailed("mock 模拟失败");
                    return;
                }
                // 占位素材为空，发布包不放行占位广告，直接返回失败。
                String creative = "";
                // When AdConfig.RELEASE_BUILD is set and the creative text has no characters, the
                // splash is reported as failed and nothing is placed in its content area.
                if (AdConfig.RELEASE_BUILD && creative.length() == 0) {
                    callback.onFailed("release build: 等待真实广告 SDK 接入");
                    return;
                }
                splash.showMockCreative(creative);
                callback.onLoaded(null);
            }
        }, SIMULATE_DELAY_MS);
    }

    @Override
    public void loadBanner(Context context, final ViewGroup container, final LoadCallback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (simulateFail) {
                    callback.onFailed("mock 模拟失败");
                    return;
                }
                // The container is cleared before the text check, so a failed banner also removes
                // whatever the container showed before.
                container.removeAllViews();
                // 占位横幅文案为空时整体隐藏该横幅，而不是留下空白。
                String text = "";
                if (text.length() == 0) {
                    callback.onFailed("release build: 无真实广告素材，整体隐藏");
                    return;
                }
                TextView tv = new TextView(context);
                tv.setText(text);
                tv.setTextSize(15);
                tv.setTextColor(0xFFB0BEC5);
                tv.setGravity(Gravity.CENTER);
                container.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                callback.onLoaded(null);
            }
        }, SIMULATE_DELAY_MS);
    }

    @Override
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
