/*
 * Maps a stored input-mode setting (0 auto, 1 remote, 2 touch) to the mode actually in effect, and
 * requests the screen orientation. Because isTvDevice always returns true, AUTO always resolves to
 * REMOTE.
 */
package com.quiz.tv;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.Log;

/**
 * 输入模式:用户可选 AUTO / 遥控器 / 触屏,AUTO 按设备类型决定生效模式。
 */
public final class DeviceMode {
    private static final String TAG = "QuizGuard";

    private DeviceMode() {}

    /**
     * 运行期一律按 TV 处理。
     */
    public static boolean isTvDevice(Context ctx) { return true; }

    /** 0 自动 1 遥控器 2 触屏 */
    public static final int AUTO = 0;
    public static final int REMOTE = 1;
    public static final int TOUCH = 2;
    /**
     * MODE_LABELS is indexed by mode value, so its order must match the constants 0 to 2.
     */
    public static final String[] MODE_LABELS = {"自动识别", "遥控器模式", "触屏模式"};

    /** 把输入模式映射成"生效模式"(AUTO 看设备类型决定)。 */
    public static int effective(Context ctx, int mode) {
        if (mode == REMOTE) return REMOTE;
        if (mode == TOUCH) return TOUCH;
        return isTvDevice(ctx) ? REMOTE : TOUCH;
    }

    /** 生效模式是否触屏。 */
    public static boolean isTouch(Context ctx, int mode) {
        return effective(ctx, mode) == TOUCH;
    }

    /** 把输入模式归一化到合法值(0/1/2),越界回落 AUTO。 */
    public static int normalize(int mode) {
        // Values out of range, such as -1 or 5, fall back to AUTO.
        if (mode < AUTO || mode > TOUCH) return AUTO;
        return mode;
    }

    /**
     * 设置屏幕方向:portrait 为 true 时竖屏,否则横屏。失败只记日志。
     */
    public static void applyOrientation(Activity a, boolean portrait) {
        final int orientation = portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        try { a.setRequestedOrientation(orientation); }
        catch (Throwable t) { Log.w(TAG, "设置屏幕方向失败", t); }
    }
}
