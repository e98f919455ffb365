/*
 * Receives data pushed by a phone over the local network and merges it into the TV's local stores:
 * quiz config, the type-2 timed task, the full task set, the parent password and per-task
 * progress. A single instance, created and torn down by the synchronized start and stop, owns a
 * LanSyncCoreV2, which is handed sink callbacks and calls back into this class as data arrives.
 * Successful merges notify the optional ConfigChangeListener and send a package-scoped broadcast,
 * so UI code can refresh without touching the network thread. The static status getters read the
 * same instance, and every public entry point turns failures into logs or fallback values.
 */
package com.quiz.tv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 局域网同步服务入口。
 *
 * 持有 LanSyncCoreV2，把手机推送来的配置、定时规则、任务集合、家长密码和任务进度
 * 合并到电视本地；配对信任关系存于 DeviceStore。启动失败只记日志，不影响其它功能。
 */
public class LanSyncService {
    private static final String TAG = "QuizGuard";

    // 配置变更广播：收到手机推送的新配置或任务进度后发送（仅限本应用接收），
    // 用广播解耦——后台网络线程不直接操作 UI。
    public static final String ACTION_CONFIG_CHANGED = "com.quiz.tv.action.CONFIG_CHANGED";

    /**
     * Only start and stop assign this, and both are synchronized; the status getters read it
     * without locking and treat null as "not running".
     */
    private static LanSyncService instance = null;

    private final Context ctx;          // 全程使用 applicationContext，绝不强引用 Activity
    private LanSyncCoreV2 core;
    /**
     * Acquired once per instance in start and released in stop only while still held (or in start
     * when the core fails to start); stays null if the WifiManager is unavailable or acquiring fails.
     */
    private WifiManager.MulticastLock mcLock = null;
    /**
     * A later start call on a running service can replace this, but only with a non-null listener,
     * so passing null never clears an existing one.
     */
    private ConfigChangeListener listener = null;

    /**
     * 配置变更回调——成功合并配置、任务集合或任务进度后调用。
     */
    public interface ConfigChangeListener {
        void onConfigChanged();
    }

    /**
     * Storing only the application context means the static instance never keeps a caller's
     * Activity alive.
     */
    private LanSyncService(Context app) {
        this.ctx = app.getApplicationContext();
    }

    /** 广播配置变更——各 sink 在更新完本地数据后调用。 */
    static void broadcastConfigChanged(Context app) {
        // Every error is swallowed so a failing broadcast never undoes or aborts the merge that
        // came before it.
        try {
            Intent it = new Intent(ACTION_CONFIG_CHANGED);
            it.setPackage(app.getPackageName());  // 显式指定包名，只发给本应用
            app.sendBroadcast(it);
        } catch (Throwable ignored) {}
    }

    /** 启动局域网同步服务（幂等）。返回是否在运行。listener 为配置变更回调，可 null。 */
    public static synchronized boolean start(Context app, ConfigChangeListener l) {
        try {
            // Idempotent path: when the core is already running, nothing is rebuilt, and only a
            // non-null listener is swapped in.
            if (instance != null && instance.core != null && instance.core.isRunning()) {
                if (l != null) instance.listener = l;
                return true;
            }
            final LanSyncService s = new LanSyncService(app);
            s.listener = l;

            // 拿组播锁：不持锁可能收不到组播，手机搜不到电视
            try {
                WifiManager wm = (WifiManager) s.ctx.getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    s.mcLock = wm.createMulticastLock("gx-lan-sync");
                    // With reference counting on, each acquire needs a matching release; this
                    // class acquires once and releases once in stop, or in start if the core fails.
                    s.mcLock.setReferenceCounted(true);
                    s.mcLock.acquire();
                }
            } catch (Throwable t) {
                Log.w(TAG, "组播锁获取失败（可能搜不到电视）: " + t);
            }

            // Each sink just forwards to this new instance, so every merge runs on whatever thread
            // the core uses to deliver the data.
            s.core = new LanSyncCoreV2(
                    LanSyncCore.DEFAULT_PORT, safeModel(), appVersion(app),
                    DeviceStore.deviceId(app), bankDir(app),
                    new LanSyncCoreV2.ConfigSink() {
                        public void applyConfig(Map<String, Integer> cfg) { s.applyConfig(cfg); }
                    },
                    new LanSyncCoreV2.ScheduleSink() {
                        public void applySchedule(Map<String, Integer> sch) { s.applySchedule(sch); }
                    },
                    new LanSyncCoreV2.TaskSink() {
                        // 接手机下发的任务集合；返回 false 表示未能应用（空集合或保存失败）。
                        public boolean applyTasks(TaskSet incoming, List<Integer> ignoredTaskTypes) {
                            return s.applyTasks(incoming, ignoredTaskTypes);
                        }
                    },
                    new LanSyncCoreV2.PasswordSink() {
                        public void applyEncryptedPassword(String deviceId, String ciphertextHex) {
                            s.applyPassword(deviceId, ciphertextHex);
                        }
                    },
                    // 任务进度接收器：写 TaskProgress，再通知刷新并发配置变更广播。
                    new LanSyncCoreV2.ProgressSink() {
                        public void applyProgress(int taskType, boolean completed, long value) {
                            // Completion is written before the value, and both writes happen
                            // before any listener or broadcast runs, so a refresh always reads
                            // both new fields.
                            TaskProgress.setCompleted(app, taskType, completed);
                            TaskProgress.setValue(app, taskType, value);
                            Log.i(TAG, "任务进度已更新: " + TaskType.label(taskType)
                                    + " 完成=" + completed + " 数值=" + value);
                            // 即使 completed 没变，数值变了也要刷新
                            ConfigChangeListener cb = s.listener;
                            if (cb != null) cb.onConfigChanged();
                            broadcastConfigChanged(app);
                        }
                    },
                    new LanSyncCoreV2.TrustProvider() {
                        public PairingCore.TrustStore load() { return DeviceStore.trust(app); }
                        public void save(PairingCore.TrustStore t) { DeviceStore.saveTrust(app, t); }
                    },
                    new LanSyncCoreV2.PairConfirm() {
                        public boolean confirm(String pid, String name, String sas) {
                            // The boolean from PairConfirmActivity is returned to the core
                            // unchanged as the pairing decision for this pid, name and sas.
                            return PairConfirmActivity.request(app, pid, name, sas);
                        }
                    });
            // The instance is published only after core.start returns; if it throws, the new lock is
            // released, the old instance stays and the next start call tries again.
            try { s.core.start(); }
            catch (Throwable t) { if (s.mcLock != null && s.mcLock.isHeld()) s.mcLock.release(); throw t; }
            instance = s;
            Log.i(TAG, "局域网同步已开启 UDP/TCP 端口="
                    + LanSyncCore.DEFAULT_PORT + " 电视名=" + safeModel()
                    + " 版本=" + appVersion(app)
                    + " 设备ID=" + DeviceStore.shortId(DeviceStore.deviceId(app)));
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "局域网同步启动失败（不影响其它功能）: " + t);
            return false;
        }
    }

    /** 停止局域网同步服务。 */
    public static synchronized void stop() {
        // Each teardown step has its own try, so an error while stopping the core still lets the
        // lock be released and the instance be cleared.
        try { if (instance != null && instance.core != null) instance.core.stop(); }
        catch (Throwable t) { Log.w(TAG, "局域网同步停止异常: " + t); }
        try { if (instance != null && instance.mcLock != null && instance.mcLock.isHeld()) instance.mcLock.release(); }
        catch (Throwable t) { Log.w(TAG, "组播锁释放异常: " + t); }
        instance = null;
    }

    public static boolean isEnabled() {
        // Requires both the core's running flag and its TCP listener, so a core whose TCP side
        // never came up counts as disabled.
        try { return instance != null && instance.core != null
                && instance.core.isRunning() && instance.core.status().tcpRunning; }
        catch (Throwable t) { return false; }
    }

    public static String statusText(Context app) {
        try {
            // Example: with port 8099, lastSyncTs above 0 and lastBankCount 30, the result is
            // "已开启（端口 8099），最近同步 30 道"; with lastSyncTs 0 the count part is left off.
            if (instance == null || instance.core == null || !instance.core.isRunning()) return "未开启";
            LanSyncCoreV2.Status st = instance.core.status();
            if (!st.tcpRunning) return "未开启";
            StringBuilder sb = new StringBuilder("已开启");
            sb.append("（端口 ").append(st.port).append("）");
            if (st.lastSyncTs > 0) sb.append("，最近同步 ").append(st.lastBankCount).append(" 道");
            return sb.toString();
        } catch (Throwable t) { return "未开启"; }
    }

    public static int lastBankCount() {
        // Returns 0 when no instance exists or the status read throws, so callers cannot tell
        // "never synced" from "not running".
        try { return instance == null || instance.core == null ? 0 : instance.core.status().lastBankCount; }
        catch (Throwable t) { return 0; }
    }

    public static String lastRejectReason() {
        try { return instance == null || instance.core == null ? "" : instance.core.status().lastRejectReason; }
        catch (Throwable t) { return ""; }
    }

    /** 已信任的手机数量（设置面板展示用） */
    public static int trustedCount() {
        try {
            // Reads the trust store through AppCtx rather than a passed context, so it works even
            // when the service was never started, and returns 0 when no context is available.
            Context c = AppCtx.get();
            if (c == null) return 0;
            return DeviceStore.trust(c).size();
        } catch (Throwable t) { return 0; }
    }

    /** 读取安装包的版本号，读不到时用兜底值 */
    private static String appVersion(Context app) {
        try {
            PackageInfo pi = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), 0);
            // An empty versionName is treated like a missing one, so the fallback below also
            // covers that case.
            if (pi != null && pi.versionName != null && pi.versionName.length() > 0) {
                return pi.versionName;
            }
        } catch (Throwable t) {
            Log.w(TAG, "读取版本号失败，用兜底值: " + t);
        }
        return "2.41";
    }

    private static String safeModel() {
        try {
            String m = Build.MODEL;
            // The fallbacks run in order: MODEL, then DEVICE, then the literal "TV".
            if (m == null || m.trim().length() == 0) m = Build.DEVICE;
            if (m == null || m.trim().length() == 0) m = "TV";
            // Commas and pipes become spaces, so a model "A,B|C" is advertised as "A B C".
            return m.replace(",", " ").replace("|", " ").trim();
        } catch (Throwable t) { return "TV"; }
    }

    private static File bankDir(Context app) {
        // Creates the files directory if absent; returns null on any error, which the core and the
        // bank loaders then receive.
        try { File d = app.getFilesDir(); if (d != null && !d.exists()) d.mkdirs(); return d; }
        catch (Throwable t) { return null; }
    }

    /** 合并手机推送来的定时/题量配置到本地 Config（局域网同步）。
     *  配置有变化且设置了 ConfigChangeListener 时通知刷新并广播。 */
    private void applyConfig(Map<String, Integer> cfg) {
        try {
            // Values are unboxed on assignment, so a key mapped to null throws; the catch below
            // then logs it, and since save has not run yet, nothing is persisted.
            if (cfg == null || cfg.isEmpty()) return;
            Config c = Config.load(ctx);
            boolean changed = false;
            if (cfg.containsKey("interval_min"))   { c.intervalMin = cfg.get("interval_min"); changed = true; }
            if (cfg.containsKey("question_count")) { c.questionCount = cfg.get("question_count"); changed = true; }
            if (cfg.containsKey("pass_required"))  { c.passRequired = cfg.get("pass_required"); changed = true; }
            if (cfg.containsKey("level"))          { c.level = cfg.get("level"); changed = true; }
            if (cfg.containsKey("stage"))          { c.stage = cfg.get("stage"); changed = true; }
            if (cfg.containsKey("subject"))        { c.subject = cfg.get("subject"); changed = true; }
            if (cfg.containsKey("difficulty"))     { c.difficulty = cfg.get("difficulty"); changed = true; }
            // Any present key counts as a change even when the value matches the stored one, so a
            // repeated push still saves and notifies.
            if (changed) {
                c.save(ctx);
                Log.i(TAG, "已合并手机答题配置 " + cfg);
                ConfigChangeListener cb = listener;
                // The broadcast is sent whether or not a listener is set, as the progress sink does.
                if (cb != null) {
                    cb.onConfigChanged();
                }
                broadcastConfigChanged(ctx);
            }
        } catch (Throwable t) {
            Log.w(TAG, "答题配置合并失败（不影响其它功能）: " + t);
        }
    }

    /** 接收手机下发的定时控制配置（局域网同步），合并到类型 2 的本地任务：
     *  {timed_duration_min, timed_enabled} → 任务参数 duration_min 和启用状态。 */
    private void applySchedule(Map<String, Integer> sch) {
        try {
            if (sch == null || sch.isEmpty()) return;
            TaskSet ts = TaskStore.load(ctx);
            Task timed = ts.find(TaskType.TIMED);
            // If there is no type-2 task yet, one is created and added, so a schedule push can
            // create the timed task and does not only update it.
            if (timed == null) { timed = Task.of(TaskType.TIMED); ts.tasks.add(timed); }
            boolean changed = false;
            if (sch.containsKey("timed_duration_min")) {
                timed.setInt("duration_min", sch.get("timed_duration_min"));
                changed = true;
            }
            if (sch.containsKey("timed_enabled")) {
                // Any non-zero value enables the task; 0 disables it.
                timed.enabled = sch.get("timed_enabled") != 0;
                changed = true;
            }
            // Only the task store is saved here; no listener callback or broadcast follows a
            // schedule merge.
            if (changed) {
                TaskStore.save(ctx, ts, "sync");
                Log.i(TAG, "已合并定时规则 " + sch);
            }
        } catch (Throwable t) {
            Log.w(TAG, "定时规则合并失败: " + t);
        }
    }

    /** 应用手机推送的任务集合并持久化。
     *  返回是否成功应用；空集合或保存失败返回 false。
     *  手机端过滤掉的电视端不支持的任务类型，用 Toast + Log 软提示，不阻断其它任务。 */
    private boolean applyTasks(TaskSet incoming, List<Integer> ignoredFromPhone) {
        try {
            // Returning false here makes an empty push a rejection, so it can never wipe the
            // stored tasks.
            if (incoming == null || incoming.tasks.isEmpty()) {
                return false; // 空集合视为失败
            }
            // The incoming set replaces the stored one as a whole instead of being merged task by
            // task; "sync" is passed as the save tag.
            TaskStore.save(ctx, incoming, "sync");
            Log.i(TAG, "已应用手机推送的任务集合 模式=" + incoming.mode
                    + " 任务数=" + incoming.tasks.size());
            ConfigChangeListener cb = listener;
            if (cb != null) {
                cb.onConfigChanged();
            }
            broadcastConfigChanged(ctx);
            // 手机端配了电视端不支持的任务时，软提示一次
            if (ignoredFromPhone != null && !ignoredFromPhone.isEmpty()) {
                StringBuilder names = new StringBuilder();
                for (Integer t : ignoredFromPhone) {
                    // Labels are joined with "、", so types 3 and 5 show as label(3)、label(5).
                    if (names.length() > 0) names.append("、");
                    names.append(TaskType.label(t));
                }
                Log.i(TAG, "已忽略不支持电视端的任务: " + names);
                // Toast：不阻断主流程，但告知为什么列表里不显示
                showTip("该运动类任务不支持电视端，已自动忽略：" + names);
            }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "任务配置合并失败: " + t);
            return false;
        }
    }

    /** Toast 提示（软消息，主线程弹） */
    private void showTip(final String msg) {
        try {
            // Posted to the main looper because this runs from a sink callback, which may be on a
            // background thread, and a Toast must be shown from the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        Toast.makeText(ctx, msg,
                                Toast.LENGTH_LONG).show();
                    } catch (Throwable ignored) { }
                }
            });
        } catch (Throwable ignored) { }
    }

    /** 接收手机下发的加密家长密码，交给 ParentPassword 校验并保存；
     *  失败时保留原密码。 */
    private void applyPassword(String deviceId, String ciphertextHex) {
        try {
            // Validation and storage are done inside ParentPassword; this method only logs the
            // outcome and never changes the password itself.
            boolean ok = ParentPassword.acceptPeerPassword(ctx, ciphertextHex, deviceId);
            if (ok) Log.i(TAG, "家长密码已同步（加密传输，本地保存校验）");
            else Log.w(TAG, "家长密码同步失败（保留原密码）");
        } catch (Throwable t) {
            Log.w(TAG, "家长密码同步异常: " + t);
        }
    }

    /** 读取手机经局域网同步下发的自定义题库。
     *  失败兜底空列表。 */
    public static List<Map<String, Object>> loadCustomBank(Context app) {
        // Reads through LanSyncCore's static loader from the same directory the core was given,
        // and falls back to a new empty list on any error.
        try { return LanSyncCore.loadBankQuestions(bankDir(app)); }
        catch (Throwable t) { return new ArrayList<Map<String, Object>>(); }
    }

    /** 题库模式；读取失败时默认 "custom"。 */
    public static String loadBankMode(Context app) {
        // Any read error yields "custom", so callers always get a non-null mode string.
        try { return LanSyncCore.loadBankMode(bankDir(app)); }
        catch (Throwable t) { return "custom"; }
    }
}
