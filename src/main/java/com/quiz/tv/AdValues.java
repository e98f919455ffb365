/*
 * The run-time values AdConfig copies once at class initialization: fall back to the mock
 * provider when the SDK is missing, not a release build, placeholder app and slot ids for the TV
 * SDK, and empty phone SDK values (the TV build never uses the phone spec).
 */
package com.quiz.tv;

/** 广告取值（占位 ID，供 AdConfig 读取）。 */
public final class AdValues {
    private static final AdValues INSTANCE = new AdValues();

    public final boolean USE_MOCK_WHEN_SDK_MISSING = true;
    public final boolean RELEASE_BUILD = false;

    public final String APP_ID = "demo-app-id";
    public final String SLOT_SPLASH = "demo-splash";
    public final String SLOT_BANNER = "demo-banner";

    public final String PHONE_APP_ID = "";
    public final String PHONE_SLOT_SPLASH = "";
    public final String PHONE_SLOT_BANNER = "";
    public final String PHONE_SDK_CLASS = "";
    public final String PHONE_SDK_METHOD_INIT = "";
    public final String PHONE_SDK_METHOD_SPLASH = "";
    public final String PHONE_SDK_METHOD_BANNER = "";
    public final String PHONE_SDK_METHOD_ATTACH = "";
    public final String PHONE_SDK_METHOD_DESTROY = "";
    public final String PHONE_SDK_CALLBACK_CLASS = "";
    public final String PHONE_SDK_CALLBACK_ON_LOADED = "";
    public final String PHONE_SDK_CALLBACK_ON_FAILED = "";

    private AdValues() {}

    /** 唯一实例。 */
    public static AdValues get() { return INSTANCE; }
}
