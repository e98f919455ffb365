/*
 * Holds process-wide static state for watching media playback. refresh polls
 * AudioManager.isMusicActive into musicActive and records any failure in lastError. pause and play
 * send one media key press through AudioManager, and the system routes it to whichever app is
 * handling media. Every method needs appCtx, which init or refresh sets. Until one of them runs
 * with a non-null context, refresh only records an error and the key methods do nothing. The
 * fields are volatile because different threads read and write them without locks.
 */
package com.quiz.tv;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

/**
 * 监护共享状态：记录当前是否在播放，并能暂停/恢复当前持有媒体音频焦点的应用。
 *
 * 实现思路：通过系统 AudioManager 直接向系统派发“媒体按键”（播放/暂停），
 * 由系统把按键路由给当前正在播放的应用。
 */
public class WatchState {
    /** 当前是否在播放（由 refresh 写入）。 */
    public volatile static boolean musicActive = false;
    /** 正在运行的 MediaWatcherService 实例。 */
    public volatile static MediaWatcherService instance = null;
    /** 最近一次检查的错误描述，成功时为空串。 */
    public volatile static String lastError = "";

    /** 进程级 Context，便于无实例时也能刷新状态。 */
    private volatile static Context appCtx = null;

    private WatchState() {}

    /** 注册应用上下文。 */
    public static void init(Context context) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // held by this static field.
        if (context != null) appCtx = context.getApplicationContext();
    }

    /** 取一个 AudioManager；无上下文或获取失败时返回 null。 */
    private static AudioManager audioManager() {
        Context c = appCtx;
        if (c == null) return null;
        try { return (AudioManager) c.getSystemService(Context.AUDIO_SERVICE); }
        catch (Throwable t) { return null; }
    }

    /** 刷新当前是否在播放。 */
    public static void refresh(Context context) {
        if (context != null) appCtx = context.getApplicationContext();
        try {
            AudioManager am = audioManager();
            if (am == null) { lastError = "AudioManager 不可用"; return; }
            boolean active = am.isMusicActive();
            // Only a change is written and logged, so polling an unchanged state repeatedly
            // produces no log lines.
            if (active != musicActive) {
                musicActive = active;
                Log.i("QuizGuard", "播放状态变化 -> " + active);
            }
            // Cleared on every successful poll, so lastError describes only the latest check.
            lastError = "";
        } catch (Throwable e) {
            // String.valueOf turns a null message into the text "null", so lastError itself never
            // becomes null here.
            lastError = String.valueOf(e.getMessage());
        }
    }

    /** 暂停当前正在播放的媒体应用。 */
    public static void pause() { dispatch(KeyEvent.KEYCODE_MEDIA_PAUSE); }

    /** 恢复当前媒体应用的播放。 */
    public static void play() { dispatch(KeyEvent.KEYCODE_MEDIA_PLAY); }

    /** 向当前音频焦点应用派发一次媒体按键（按下 + 抬起）。 */
    private static void dispatch(int keyCode) {
        try {
            AudioManager am = audioManager();
            if (am == null) return;
            long now = SystemClock.uptimeMillis();
            // Both events share one timestamp and a repeat count of 0, so the DOWN/UP pair reads
            // as a single complete key press.
            am.dispatchMediaKeyEvent(new KeyEvent(now, now,
                    KeyEvent.ACTION_DOWN, keyCode, 0));
            am.dispatchMediaKeyEvent(new KeyEvent(now, now,
                    KeyEvent.ACTION_UP, keyCode, 0));
            Log.i("QuizGuard", "已发送媒体按键 " + keyCode);
        } catch (Throwable t) {
            Log.w("QuizGuard", "派发媒体按键失败: " + t);
        }
    }
}
