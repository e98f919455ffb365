/*
 * Whitelist of ad placements: isAllowed accepts exactly the four placement constants and rejects
 * every other id. Callers check a placement here before requesting an ad.
 */
package com.quiz.tv.ad;

/**
 * 儿童合规广告位白名单。只有列出的广告位允许展示广告。
 * 开屏、设置页底部 Banner、结果页 Banner、答题页底部 Banner。
 */
public final class AdPolicy {

    /* 允许展示的广告位（白名单） */
    public static final String PLACEMENT_SPLASH = "splash";

    public static final String PLACEMENT_RESULT_BANNER = "result_banner";

    public static final String PLACEMENT_BOARD_BANNER = "board_banner";

    public static final String PLACEMENT_SETTINGS_BANNER = "settings_banner";

    private AdPolicy() {
    }

    /**
     * 判断某个广告位是否允许展示。不在白名单中的广告位一律禁止。
     */
    public static boolean isAllowed(String placement) {
        // The comparison starts from the constant, so a null placement returns false instead of
        // throwing.
        return PLACEMENT_SPLASH.equals(placement)
                || PLACEMENT_SETTINGS_BANNER.equals(placement)
                || PLACEMENT_RESULT_BANNER.equals(placement)
                || PLACEMENT_BOARD_BANNER.equals(placement);
    }
}
