/*
 * Gathers the ad module's settings as static constants. Values read once from AdValues at class
 * initialization include app and slot IDs, build flags and the phone SDK's reflection names. The
 * TV SDK's reflection names are fixed literals here, alongside timeouts and compliance flags.
 * tvSpec and phoneSpec each copy one set of these into a fresh ReflectAdProvider.Spec.
 * ReflectAdProvider then uses that spec to find the SDK class, its methods and its callback type
 * by name. Each call returns a new Spec, so a caller can change one without affecting later calls.
 */
package com.quiz.tv.ad;

import com.quiz.tv.AdValues;

/**
 * 广告模块静态配置。
 *
 * 运行时相关的取值来自 {@link AdValues}，SDK 反射所需的类名/方法名在此集中定义。
 */
public final class AdConfig {

    private AdConfig() {}

    /** 运行时配置（见 AdValues）。 */
    private static final AdValues V = AdValues.get();

    /** SDK 类不存在时是否使用 MockAdProvider 降级。 */
    public static final boolean USE_MOCK_WHEN_SDK_MISSING = V.USE_MOCK_WHEN_SDK_MISSING;

    /** 是否为发布构建。 */
    public static final boolean RELEASE_BUILD = V.RELEASE_BUILD;

    /** 当贝 AppID。 */
    public static final String DANGBEI_APP_ID = V.APP_ID;
    /** 开屏广告位 ID。 */
    public static final String DANGBEI_SLOT_SPLASH = V.SLOT_SPLASH;
    /** 底部横幅广告位 ID。 */
    public static final String DANGBEI_SLOT_BANNER = V.SLOT_BANNER;

    // ====================================================================
    // 手机版 SDK 配置
    // ====================================================================
    public static final String PHONE_APP_ID = V.PHONE_APP_ID;
    /**
     * Like every value read from V, these are fixed for the life of the process, because
     * AdValues.get() is called only during this class's initialization.
     */
    public static final String PHONE_SLOT_SPLASH = V.PHONE_SLOT_SPLASH;
    public static final String PHONE_SLOT_BANNER = V.PHONE_SLOT_BANNER;
    public static final String PHONE_SDK_CLASS = V.PHONE_SDK_CLASS;
    public static final String PHONE_SDK_METHOD_INIT = V.PHONE_SDK_METHOD_INIT;
    public static final String PHONE_SDK_METHOD_SPLASH = V.PHONE_SDK_METHOD_SPLASH;
    public static final String PHONE_SDK_METHOD_BANNER = V.PHONE_SDK_METHOD_BANNER;
    public static final String PHONE_SDK_METHOD_ATTACH = V.PHONE_SDK_METHOD_ATTACH;
    public static final String PHONE_SDK_METHOD_DESTROY = V.PHONE_SDK_METHOD_DESTROY;
    public static final String PHONE_SDK_CALLBACK_CLASS = V.PHONE_SDK_CALLBACK_CLASS;
    public static final String PHONE_SDK_CALLBACK_ON_LOADED = V.PHONE_SDK_CALLBACK_ON_LOADED;
    public static final String PHONE_SDK_CALLBACK_ON_FAILED = V.PHONE_SDK_CALLBACK_ON_FAILED;

    /** 占位广告文案（为空）。 */
    public static final String MOCK_CREATIVE_TEXT = "";

    /** 构建电视版（当贝）SDK 反射规格。 */
    public static ReflectAdProvider.Spec tvSpec() {
        // The TV spec draws on two sources: class and method names are literals in this file,
        // while the app and slot IDs come from AdValues.
        ReflectAdProvider.Spec s = new ReflectAdProvider.Spec();
        s.name = "dangbei";
        // SDK_CLASS and the other TV names are compile-time constant strings, so they already hold
        // their values here even though they are declared further down.
        s.sdkClass = SDK_CLASS;
        s.methodInit = SDK_METHOD_INIT;
        s.methodSplash = SDK_METHOD_SPLASH;
        s.methodBanner = SDK_METHOD_BANNER;
        s.methodAttach = SDK_METHOD_ATTACH;
        s.methodDestroy = SDK_METHOD_DESTROY;
        s.callbackClass = SDK_CALLBACK_CLASS;
        s.callbackOnLoaded = SDK_CALLBACK_ON_LOADED;
        s.callbackOnFailed = SDK_CALLBACK_ON_FAILED;
        s.appId = DANGBEI_APP_ID;
        s.slotSplash = DANGBEI_SLOT_SPLASH;
        s.slotBanner = DANGBEI_SLOT_BANNER;
        return s;
    }

    /** 构建手机版 SDK 反射规格。 */
    public static ReflectAdProvider.Spec phoneSpec() {
        // Same shape as tvSpec, but every field comes from the AdValues-backed PHONE_ constants.
        ReflectAdProvider.Spec s = new ReflectAdProvider.Spec();
        s.name = "mobile";
        s.sdkClass = PHONE_SDK_CLASS;
        s.methodInit = PHONE_SDK_METHOD_INIT;
        s.methodSplash = PHONE_SDK_METHOD_SPLASH;
        s.methodBanner = PHONE_SDK_METHOD_BANNER;
        s.methodAttach = PHONE_SDK_METHOD_ATTACH;
        s.methodDestroy = PHONE_SDK_METHOD_DESTROY;
        s.callbackClass = PHONE_SDK_CALLBACK_CLASS;
        s.callbackOnLoaded = PHONE_SDK_CALLBACK_ON_LOADED;
        s.callbackOnFailed = PHONE_SDK_CALLBACK_ON_FAILED;
        s.appId = PHONE_APP_ID;
        s.slotSplash = PHONE_SLOT_SPLASH;
        s.slotBanner = PHONE_SLOT_BANNER;
        return s;
    }

    /** 请求超时（ms），防卡住。 */
    public static final int REQUEST_TIMEOUT_MS = 8000;

    /** 开屏最长展示（ms）；到时自动跳过。 */
    public static final long SPLASH_AUTO_SKIP_MS = 5000L;

    // ====================================================================
    // 电视版 SDK 反射配置：SDK 的类名与方法名
    // ====================================================================
    /**
     * SDK 主类全路径。
     */
    public static final String SDK_CLASS = "com.dangbei.ad.DangbeiAdSdk";

    /**
     * These are matched by name at run time, so each must equal the SDK's declared method name
     * exactly; the compiler cannot check them.
     */
    public static final String SDK_METHOD_INIT       = "init";
    public static final String SDK_METHOD_SPLASH     = "loadSplashAd";
    public static final String SDK_METHOD_BANNER     = "loadBannerAd";
    public static final String SDK_METHOD_ATTACH     = "addAdView";
    public static final String SDK_METHOD_DESTROY    = "destroyAd";

    /**
     * Full name of the callback type whose two methods are matched by the names that follow.
     */
    public static final String SDK_CALLBACK_CLASS    = "com.dangbei.ad.IAdCallback";
    public static final String SDK_CALLBACK_ON_LOADED= "onAdLoaded";
    public static final String SDK_CALLBACK_ON_FAILED= "onAdFailed";

    // ====================================================================
    // 合规
    // ====================================================================
    /** 是否按面向未成年人处理。 */
    public static final boolean CHILD_DIRECTED = true;

    /** 是否允许个性化广告。 */
    public static final boolean PERSONALIZED   = false;
}
