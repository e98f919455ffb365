/*
 * Only this type is used: WatchState.instance is declared as a MediaWatcherService. This is the
 * smallest Service that compiles and is declared in the manifest; it does no work of its own.
 */
package com.quiz.tv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** 媒体监看服务（占位：仅提供类型，供 WatchState 引用）。 */
public class MediaWatcherService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
}
