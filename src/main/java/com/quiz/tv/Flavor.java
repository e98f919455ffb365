/*
 * Compile-time settings for this tv build: version name and code, update-check addresses,
 * device-class flags, an ad flag and an OCR model tag. Being static final constants, they are
 * copied into any class that uses them, so those classes must be recompiled after a change.
 */
package com.quiz.tv;

/**
 * 构建期常量:版本号、档位标识等。
 */
public final class Flavor {
    private Flavor() {}

    /** 版本名。 */
    public static final String TV_VERSION_NAME = "2.59";
    /** 升级检查的基础地址。 */
    public static final String UPDATE_BASE_URL = "https://update.example/";
    /** 备用地址。 */
    public static final String UPDATE_BASE_URL_FALLBACKS = "http://192.168.1.7:8877/";
    public static final int TV_VERSION_CODE = 54;

    // ---- 区分档位 ----
    public static final boolean FORCE_TV = true;
    public static final boolean FORCE_PHONE = false;
    public static final String NAME = "tv";
    public static final boolean PHONE_ADS = true;
    public static final String OCR_MODEL_TAG = "server_fp16";
}
