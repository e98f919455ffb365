/*
 * Overlay permission helpers. overlayUsable asks Settings.canDrawOverlays and answers false when
 * the call fails. requestOverlayPermission opens the system overlay page for this package and
 * falls back to the app's details page when that screen is missing.
 */
package com.quiz.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

/** 悬浮窗权限工具。 */
public final class PermissionUtil {
    private static final String TAG = "QuizGuard";

    private PermissionUtil() {}

    /** 是否已可在其他应用上层显示。 */
    public static boolean overlayUsable(Context c) {
        try {
            return Settings.canDrawOverlays(c);
        } catch (Throwable t) {
            Log.w(TAG, "悬浮窗权限检查失败: " + t);
            return false;
        }
    }

    /** 打开系统悬浮窗授权页；不支持时退到应用详情页。 */
    public static void requestOverlayPermission(Activity a) {
        Uri pkg = Uri.parse("package:" + a.getPackageName());
        try {
            a.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg));
        } catch (Throwable t) {
            Log.w(TAG, "无法打开悬浮窗授权页，改开应用详情: " + t);
            try {
                a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg));
            } catch (Throwable t2) {
                Log.w(TAG, "无法打开应用详情页: " + t2);
            }
        }
    }
}
