/*
 * 广告 SDK 的替身（stand-in），不是真 SDK，不出真实广告；只在测试类路径上（pom 把 stubs/ad-sdk 加为测试源目录）。
 * 只有 ReflectAdProvider 按 AdConfig 的名字反射调用的方法：无参构造、init、setChildDirected、setPersonalized、
 * loadSplashAd、loadBannerAd、addAdView、destroyAd。"广告"是纯色底上写着 广告 的 TextView，
 * 经主线程 Handler 回调 onAdLoaded；AppID 或广告位为空时回调 onAdFailed。开屏的时长与关闭由 AdSplash 自己负责。
 */
package com.dangbei.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The child-directed and personalized flags only reach the log line. appId is read when the posted
 * task runs, not when a load is called, so an init on the main thread before that task runs still
 * lets the load succeed.
 */
public class DangbeiAdSdk {
    private static final String TAG = "QuizAd";

    private final Handler main = new Handler(Looper.getMainLooper());
    private String appId;
    private boolean childDirected;
    private boolean personalized = true;

    public DangbeiAdSdk() {}

    public void init(Context context, String appId) {
        this.appId = appId;
        Log.i(TAG, "替身广告 SDK 初始化 appId=" + appId);
    }

    public void setChildDirected(boolean on) { childDirected = on; }

    public void setPersonalized(boolean on) { personalized = on; }

    public void loadSplashAd(Context context, String slotId, IAdCallback callback) {
        load(context, slotId, 0xFF1565C0, callback);
    }

    public void loadBannerAd(Context context, String slotId, IAdCallback callback) {
        load(context, slotId, 0xFF2E7D32, callback);
    }

    /** 把广告视图挂进容器。参数类型不能是 View：ReflectAdProvider 给 ViewGroup 的父类型也塞容器。 */
    public void addAdView(TextView ad, ViewGroup container) {
        container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void destroyAd(TextView ad) {
        if (ad.getParent() instanceof ViewGroup) ((ViewGroup) ad.getParent()).removeView(ad);
    }

    private void load(final Context context, final String slotId, final int color, final IAdCallback callback) {
        Log.i(TAG, "替身广告请求 slot=" + slotId + " 儿童定向=" + childDirected + " 个性化=" + personalized);
        main.post(new Runnable() {
            @Override public void run() {
                if (appId == null || appId.length() == 0 || slotId == null || slotId.length() == 0) {
                    callback.onAdFailed("AppID 或广告位为空");
                    return;
                }
                TextView ad = new TextView(context);
                ad.setText("广告");
                ad.setTextColor(0xFFFFFFFF);
                ad.setTextSize(28);
                ad.setGravity(Gravity.CENTER);
                ad.setBackgroundColor(color);
                callback.onAdLoaded(ad);
            }
        });
    }
}
