package com.quiz.tv.ad;

import android.content.Context;
import android.view.ViewGroup;

/**
 * 广告服务抽象接口（SDK 接入层）。
 *
 * 业务代码只依赖本接口，不直接引用任何厂商 SDK 类。不同厂商的开屏/横幅 SDK 只需分别实现
 * 本接口即可，业务侧无感切换。
 */
public interface AdProvider {

    /** 回调 */
    interface LoadCallback {
        /** 素材已加载并展示 */
        void onLoaded(Object adObject);
        /** 加载失败/无素材 */
        void onFailed(String reason);
    }

    /** 提供方标识，用于排查日志（如 mock）。 */
    String name();

    /**
     * 初始化 SDK。
     */
    void init(Context context);

    /**
     * 加载并展示开屏广告。素材就绪后把视图挂入 splash.content()；
     * "跳过"按钮由 AdSplash 自身提供。
     */
    void loadSplash(Context context, AdSplash splash, LoadCallback callback);

    /**
     * 加载并展示一个底部横幅广告，挂入给定的 container。
     */
    void loadBanner(Context context, ViewGroup container, LoadCallback callback);

    /** 释放广告资源。 */
    void destroy();
}
