/*
 * Runs as a sticky foreground service that counts the seconds the screen is on while media plays.
 * Once the configured interval is reached, it locks viewing by pausing playback and, when a quiz
 * task is active, covers the screen with a full-size WebView quiz window. A main-looper handler
 * drives step() every two seconds, which reloads config, publishes state, and then advances either
 * the locked timers or the watch counter. fetchBatch loads questions on a worker thread from the
 * server, the custom bank or the local bank, filters repeats against per-lock sets, and posts the
 * batch back so the page can be built or refreshed. The page reports back through a JavaScript
 * bridge whose state-changing calls are posted onto the handler, and unlock() runs when the task
 * rules are met or a fallback stops asking questions.
 */
package com.quiz.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quiz.tv.ad.AdBanner;
import com.quiz.tv.ad.AdManager;
import com.quiz.tv.ad.AdProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 电视端守护核心服务。
 */
public class QuizService extends Service {

    private static final String TAG = "QuizGuard";
    private static final String CH_ID = "quiz_guard";
    /**
     * Sent as the token query parameter on every question request and as the token field in every
     * answer report.
     */
    private static final String TOKEN = "YOUR_API_TOKEN";

    /**
     * Main-looper handler. The tick loop, bridge callbacks and worker results are all posted here,
     * so window and view changes happen on the UI thread in the order they were posted.
     */
    private Handler h = new Handler(Looper.getMainLooper());

    /**
     * Usually replaced as a whole object on reload (in step, onStartCommand and the LAN sync
     * listener). applyConfigExtras is the exception: it edits this object in place and then saves
     * it.
     */
    private Config cfg;
    private WindowManager wm;
    /**
     * Root FrameLayout added to the WindowManager. It stays non-null while temporarily detached
     * for a dialog, and only hideOverlay or a failed showOverlay set it back to null, so null
     * really means no quiz window exists.
     */
    private View overlay;
    /**
     * Set together with overlay and cleared together in hideOverlay; bridge callbacks and ad
     * placement check it before touching the page.
     */
    private WebView overlayWeb;
    // 结果页原生广告位（动态加在 overlay 之上）
    private View resultAdView;
    // overlay 全屏参数（临时挂起/恢复用）
    private WindowManager.LayoutParams overlayLp;
    /**
     * True only while the root view is detached by suspendOverlayForDialog. Resume re-adds the
     * view only when this is set, which keeps the same view from being added twice.
     */
    private boolean overlaySuspended = false;

    private boolean locked = false;       // 当前是否已锁定
    /**
     * pauseAllPlaying sets this on every lock, whether or not anything was actually playing, so
     * unlock always asks WatchState to play again.
     */
    private boolean pausedByUs = false;   // 锁定时是否由本服务暂停了播放

    /**
     * Grows by POLL_MS / 1000 = 2 per tick, and only while unlocked with the screen on and media
     * playing. It is reset to zero by lock, by unlock, and whenever no task is active or the
     * interval is zero.
     */
    private long watchSec = 0;            // 已累计观看秒数
    /**
     * Starts at zero in lock() and is compared against the timed task's duration_min times 60.
     */
    private long lockedSec = 0;           // 已锁定秒数（定时解锁用）
    /**
     * Used only for modulo scheduling: every 10th tick reloads config and every 15th tick writes a
     * status log line.
     */
    private int tickCount = 0;
    /**
     * Question array embedded into the page HTML. It is replaced on the main thread when a fetch
     * finishes, and read synchronously by nextBatch and by buildQuizHtml.
     */
    private JSONArray batch = new JSONArray();
    private String roundId = "";                 // 本轮ID
    /**
     * Nothing in this class clears this array. The right and total counts in each report therefore
     * cover every record received since the service started, not just the current lock.
     */
    private final JSONArray answerLog = new JSONArray(); // 逐题作答日志
    /**
     * Index of the first answerLog record not yet sent. reportAnswers sends the slice from here to
     * the end, then moves the index to the end.
     */
    private int reportedCount = 0;               // 已上报条数（增量上报）
    private int batchAnswerBase = 0;             // 本批次就绪时 answerLog 的条数
    /**
     * Lowered pass threshold for a short batch. Any value of zero or below means "use
     * effPassRequired()". It is reset to -1 on the main thread when each batch is posted.
     */
    private int effPass = -1;

    // 物理宽高（showOverlay 内赋值）；广告位换算与页面 CSS 尺寸都用它
    private int physW = 0;
    /**
     * Both stay zero until the first showOverlay measures the display, so cssW, cssH and ad
     * clipping depend on that call having run.
     */
    private int physH = 0;

    // 多任务
    private TaskSet tasks = null;
    /**
     * Both flags feed UnlockJudge.satisfied and are reset together in lock(), so they describe
     * only the current lock.
     */
    private boolean quizDone = false;          // 弹题任务已完成
    private boolean timedDone = false;         // 定时任务已到时

    /**
     * Tick period. The counters add POLL_MS / 1000 using integer division, so a period that is not
     * a whole number of seconds would drop the remainder on every tick.
     */
    private static final int POLL_MS = 2000;

    // ===== 防重复出题 =====
    // 本轮（自上次锁定至今）已出过的题目文本；再次取到同题时跳过。锁定时清空。
    private final Set<String> servedQuestionTexts = ConcurrentHashMap.newKeySet();
    // 锁定时清空
    private final Set<String> failedQuestionTexts = new LinkedHashSet<>();

    // 每道题本轮已出题次数；达到 MAX_ATTEMPT_PER_Q 后不再出。锁定时清空。
    private static final int MAX_ATTEMPT_PER_Q = 2;
    /**
     * Keyed by question text and incremented each time a posted batch contains that text. A text
     * already in servedQuestionTexts can only return through pickLeastAttempted, and once its
     * count reaches MAX_ATTEMPT_PER_Q it is not served again during this lock.
     */
    private final Map<String, Integer> questionAttempts = new ConcurrentHashMap<>();

    // 本轮「再试一次」次数；超过 MAX_RETRY 后降级放行（直接解锁）。锁定时归零。
    private volatile int retryCount = 0;
    /**
     * nextBatch increments retryCount before comparing it. Calls one to three therefore fetch a
     * new batch, and the fourth call marks the quiz done and unlocks.
     */
    private static final int MAX_RETRY = 3;

    /**
     * Self-rescheduling loop. The repost sits after the try, so an exception in step() is logged
     * and the loop keeps running; onDestroy removes the pending callback.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Catching Throwable keeps one bad tick, such as a failed config read, from ending the
            // polling loop.
            try { step(); } catch (Throwable t) { Log.e(TAG, "tick error", t); }
            h.postDelayed(this, POLL_MS);
        }
    };

    // 当前运行实例（供静态方法访问）
    private static volatile QuizService sInstance = null;

    /**
     * The helpers, WindowManager and config are all set up before the first tick is posted,
     * because step() and showOverlay rely on them being ready.
     */
    @Override public void onCreate() {
        super.onCreate();
        AppCtx.init(this);
        WatchState.init(this);
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Published before any tick runs, so the static overlay helpers and isQuizOverlayVisible
        // can reach this instance.
        sInstance = this;
        cfg = Config.load(this);

        // The channel must exist before startForeground posts notification id 1 on CH_ID.
        createChannel();
        startForeground(1, buildNotification());

        // 局域网同步——仅在用户同意隐私政策后才启动；未同意则完全跳过
        if (Consent.isAccepted(this)) {
            // On a config change the listener swaps in a fresh Config, reloads the task set and
            // refreshes the notification. If Config.load throws, the old cfg stays in use.
            LanSyncService.start(this, new LanSyncService.ConfigChangeListener() {
                @Override public void onConfigChanged() {
                    try {
                        // 配置变更 → 重读即生效
                        cfg = Config.load(QuizService.this);
                        // 同步刷新任务集
                        refreshTasks();
                        updateNotification();
                    } catch (Throwable t) { Log.w(TAG, "配置刷新失败: " + t); }
                }
            });
        } else {
            Log.i(TAG, "尚未同意隐私政策，跳过局域网同步（不发起网络请求）");
        }

        // The first tick runs POLL_MS after creation, not immediately.
        h.postDelayed(tick, POLL_MS);
        Log.i(TAG, "服务启动 cfg=" + cfg.subjectLabel() + "/" + cfg.stageLabel()
                + "/" + cfg.levelLabel() + " 难度" + cfg.difficulty
                + " 每" + cfg.intervalMin + "分钟 " + cfg.questionCount + "题答对" + cfg.passRequired);
    }

    /** 处理带 extra 的启动命令（调试参数与一次性调试动作） */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Only intents that carry extras are processed. A restart by the system under START_STICKY
        // delivers a null intent and just returns.
        if (intent != null && intent.getExtras() != null) {
            // Extras are written to preferences and cfg is reloaded first, so the one-shot actions
            // posted below see the new values.
            SharedPrefs.applyExtras(this, intent);

            // 重新加载配置
            cfg = Config.load(this);

            // 一次性调试动作，在 handler 里单独触发
            if (intent.getBooleanExtra("trigger_quiz", false))
                h.post(new Runnable() { @Override public void run() { triggerQuizNow(); } });
            // One-shot actions are posted rather than run inline, so they run after this method
            // returns, in posting order: trigger, then lock, then unlock.
            if (intent.getBooleanExtra("force_lock", false))
                h.post(new Runnable() { @Override public void run() { lock(); } });
            // 调试：模拟广告加载失败
            if (intent.getBooleanExtra("ad_fail", false))
                AdManager.get(this).setMockFail(true);
            // When force_lock and force_unlock arrive together, the lock runs first and the unlock
            // second, because both are posted to the same handler.
            if (intent.getBooleanExtra("force_unlock", false))
                h.post(new Runnable() { @Override public void run() { unlock(); } });

            // Runs after the reload, so it edits the freshly loaded cfg in place.
            applyConfigExtras(intent);
        }
        return START_STICKY; // 被杀后系统自动重启
    }

    /** 按调试 extra 覆盖出题参数，有变化时保存并同步到服务端 */
    private void applyConfigExtras(Intent intent) {
        // Every present extra is clamped to a fixed range. For example, interval_min=2000 becomes
        // 1440, and interval_min=-5 becomes 0, which step treats as popups turned off.
        boolean changed = false;
        if (intent.hasExtra("interval_min")) {
            cfg.intervalMin = Math.max(0, Math.min(1440,
                    intent.getIntExtra("interval_min", cfg.intervalMin)));
            changed = true;
        }
        if (intent.hasExtra("subject")) {
            cfg.subject = Math.max(1, Math.min(5, intent.getIntExtra("subject", cfg.subject)));
            changed = true;
        }
        if (intent.hasExtra("stage")) {
            cfg.stage = Math.max(1, Math.min(4, intent.getIntExtra("stage", cfg.stage)));
            changed = true;
        }
        if (intent.hasExtra("level")) {
            cfg.level = Math.max(1, Math.min(27, intent.getIntExtra("level", cfg.level)));
            changed = true;
        }
        if (intent.hasExtra("difficulty")) {
            cfg.difficulty = Math.max(1, Math.min(5, intent.getIntExtra("difficulty", cfg.difficulty)));
            changed = true;
        }
        if (intent.hasExtra("question_count")) {
            cfg.questionCount = Math.max(1, Math.min(20, intent.getIntExtra("question_count", cfg.questionCount)));
            changed = true;
        }
        if (intent.hasExtra("pass_required")) {
            // Clamped on its own to 1..20, so it can end up larger than question_count at this
            // point.
            cfg.passRequired = Math.max(1, Math.min(20, intent.getIntExtra("pass_required", cfg.passRequired)));
            changed = true;
        }
        // Save and syncToServer run once after all extras are applied, and only when at least one
        // value was present.
        if (changed) {
            cfg.save(this);
            cfg.syncToServer(this);
            Log.i(TAG, "调试配置已更新 " + cfg.subjectLabel() + "/" + cfg.stageLabel() + "/" + cfg.levelLabel()
                    + " 难度" + cfg.difficulty + " 每" + cfg.intervalMin + "分钟 "
                    + cfg.questionCount + "题答对" + cfg.passRequired);
        }
    }

    /**
     * Runs on the main thread every tick in this order: periodic config reload, playback refresh
     * and state publish, then either the locked branch (which returns early) or the watch-time
     * branch.
     */
    private void step() {
        // 配置变更检测：每 10 tick（20 秒）从磁盘重读一次，发现变化就重新赋值
        tickCount++;
        // Runs every 10 ticks, which is 20 seconds at POLL_MS 2000. Only the listed fields are
        // compared, so a change in any other Config field alone, such as uiMode, does not replace
        // cfg here.
        if (tickCount % 10 == 0) {
            refreshTasks();   // 任务集（解锁页改的规则）也每 20 秒重读
            Config fresh = Config.load(this);
            if (fresh.subject != cfg.subject || fresh.stage != cfg.stage
                    || fresh.level != cfg.level || fresh.difficulty != cfg.difficulty
                    || fresh.intervalMin != cfg.intervalMin
                    || fresh.questionCount != cfg.questionCount
                    || fresh.passRequired != cfg.passRequired
                    || !fresh.server.equals(cfg.server)) {
                // Replacing cfg leaves watchSec alone. If the new interval is shorter than the
                // time already watched, the lock fires later on this same tick.
                cfg = fresh;
                Log.i(TAG, "配置已更新 " + cfg.subjectLabel() + "/" + cfg.stageLabel() + "/" + cfg.levelLabel());
            }
        }

        // Updates WatchState.musicActive, which is read a few lines below.
        WatchState.refresh(this); // 刷新播放状态
        publishState();       // 外发当前状态供状态看板展示

        boolean screenOn = isScreenOn();
        boolean musicOn = WatchState.musicActive;
        // Runs every 15 ticks, which is every 30 seconds.
        if (tickCount % 15 == 0) {
            Log.i(TAG, "状态: locked=" + locked + " watch=" + watchSec + "s 播放=" + musicOn
                    + " 屏=" + screenOn + " err=" + WatchState.lastError);
        }

        // While locked the watch counter is frozen and only lockedSec advances. The method returns
        // before reaching the interval logic.
        if (locked) {
            // Re-adds the quiz window whenever it is missing while a quiz task is active, for
            // example after showOverlay failed for lack of permission. A suspended window is not
            // null, so it is left alone.
            if (overlay == null && needQuizPopup()) showOverlay(); // 悬浮窗不在时补弹
            lockedSec += POLL_MS / 1000;
            // 定时解锁任务：到点后尝试放行
            if (timedTaskActive() && !timedDone) {
                TaskSet ts = this.tasks;
                Task timedTask = ts == null ? null : ts.find(TaskType.TIMED);
                // Falls back to 30 minutes when there is no timed task or no duration_min. For
                // example, duration_min=10 unlocks once lockedSec reaches 600, on the 300th locked
                // tick.
                int mins = timedTask == null ? 30 : timedTask.intParam("duration_min", 30);
                if (lockedSec >= mins * 60L) {
                    timedDone = true;
                    Log.i(TAG, "定时解锁到点（" + mins + " 分钟）");
                    tryUnlockIfSatisfied();
                }
            }
            updateNotification();
            return;
        }
        // An interval of zero disables locking. watchSec is held at zero so that re-enabling the
        // interval starts a fresh countdown.
        if (cfg.intervalMin <= 0) { watchSec = 0; updateNotification(); return; } // 0=关闭弹窗

        // 仅亮屏且正在播放时累加观看秒数
        if (screenOn && musicOn) watchSec += POLL_MS / 1000;

        // For example, intervalMin 15 needs watchSec of at least 900, which is 450 ticks of
        // screen-on playback; paused or screen-off time does not count.
        if (watchSec >= cfg.intervalMin * 60L) {
            // 没有生效任务则清零计时、不锁定
            if (activeTasks().isEmpty()) { watchSec = 0; updateNotification(); return; }
            // lock() resets watchSec itself.
            lock();
        }
        updateNotification();
    }

    /**
     * Falls back to true if the PowerManager call throws, so counting continues; a null manager
     * counts as screen off.
     */
    private boolean isScreenOn() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            return pm != null && pm.isInteractive();
        } catch (Throwable e) {
            return true;
        }
    }

    // ===== 锁屏 / 出题 =====

    private void lock() {
        // The guard makes lock idempotent, so a repeated force_lock does not reset a round already
        // in progress.
        if (locked) return;
        locked = true;
        watchSec = 0; lockedSec = 0;
        quizDone = false; timedDone = false;
        // 每轮重置防重复出题记录与「再试一次」次数
        servedQuestionTexts.clear(); failedQuestionTexts.clear();
        questionAttempts.clear();
        retryCount = 0;
        // Playback is paused for every lock, including timed-only locks that show no quiz.
        pauseAllPlaying(); // 锁定时暂停播放
        // fetchBatch is asynchronous. The showOverlay call right after it renders whatever batch
        // currently holds, and the worker's posted runnable reloads the page once the new
        // questions arrive.
        if (needQuizPopup()) {
            fetchBatch();      // 取题
            showOverlay();
            Log.i(TAG, "已锁定，弹题");
        } else {
            Log.i(TAG, "已锁定（定时解锁模式，到点自动放行）");
        }
        updateNotification();
    }

    // ===== 多任务调度 =====

    private TaskSet tasks() { if (tasks == null) try { tasks = TaskStore.load(this); } catch (Throwable t) { tasks = null; } return tasks; }

    /** 局域网同步刷新时调用：重读任务集 */
    private void refreshTasks() {
        // Unlike tasks(), this reloads even when a set is already cached. If the load fails the
        // field becomes null, and the next tasks() call tries the load again.
        try { tasks = TaskStore.load(this); } catch (Throwable t) { tasks = null; }
    }

     /**
      * Every task check below goes through this, so each call rebuilds the active list from the
      * cached set.
      */
     private List<Task> activeTasks() { return UnlockJudge.activeTasks(tasks(), true); }

     private boolean quizTaskActive() { return activeQuizTask() != null; }

    /** 当前生效的弹题任务；无则 null。 */
     private Task activeQuizTask() {
        // Type 1 is treated as the quiz task and type 2 as the timed task throughout this class;
        // the first match wins.
        for (Task t : activeTasks()) if (t.type == TaskType.QUIZ) return t;
        return null;
    }

    // ===== 任务管控出题参数（出题数/通过线 优先 = 任务参数，否则回落本地配置）=====

    /** 本轮实际出题数：弹题任务开启 count_managed 时取任务的 question_count 并校值，否则本地配置。 */
    private int effQuestionCount() {
        // For example, count_managed=1 with question_count=30 yields 20. If question_count is
        // absent, the config value is used and clamped the same way.
        Task t = activeQuizTask();
        if (t != null && t.intParam("count_managed", 0) == 1) {
            return Math.max(1, Math.min(20, t.intParam("question_count", cfg.questionCount)));
        }
        return cfg.questionCount;
    }

    /** 本轮实际通过线：弹题任务开启 count_managed 时取任务的 pass_required，再封顶 effQuestionCount。 */
    private int effPassRequired() {
        Task t = activeQuizTask();
        if (t != null && t.intParam("count_managed", 0) == 1) {
            // For example, a task pass_required of 8 with an effective count of 5 yields min(8, 5)
            // = 5. Without count_managed, the config value is returned uncapped.
            int q = effQuestionCount();
            return Math.min(Math.max(1, Math.min(20, t.intParam("pass_required", cfg.passRequired))), q);
        }
        return cfg.passRequired;
    }

     private boolean timedTaskActive() {
        for (Task t : activeTasks()) if (t.type == TaskType.TIMED) return true;
        return false;
    }

     private boolean needQuizPopup() {
        // With no active tasks step() never locks, but this check also covers a lock forced from
        // an intent, which then shows no quiz.
        if (activeTasks().isEmpty()) return false; // 无任务：不弹题
        // 只有存在弹题类任务才弹窗；纯定时解锁靠到点放行，不出题
        return quizTaskActive();
    }

     /**
      * Reached only through the page's exitToVideo bridge call. quizDone stays true for the rest
      * of the lock even if the judge keeps the screen locked.
      */
     private void onQuizFinished() {
        quizDone = true;
        tryUnlockIfSatisfied();
    }

    /** 按解锁模式与各任务状态判定是否放行 */
     private void tryUnlockIfSatisfied() {
        // Mode 0 is passed when no task set could be loaded. Any exception during judging unlocks
        // instead of leaving the screen locked.
        try {
            TaskSet ts = tasks();
            List<Task> act = activeTasks();
            int mode = ts == null ? TaskSet.MODE_SINGLE : ts.mode;
            // Not locked: a quiz the parent triggered, so finishing it only closes the window.
            if (!locked || UnlockJudge.satisfied(mode, act, quizDone, timedDone)) unlock();
            else Log.i(TAG, "任务未全部完成，继续锁定（" + TaskSet.modeShort(mode) + "）");
        } catch (Throwable t) { Log.w(TAG, "解锁判定异常，按通过处理", t); unlock(); }
    }

    /**
     * 防重复出题过滤：剔除本轮已出过或出题次数已满的题；
     * 不够 need 时用内置题补足（自定义科目除外）。异常时返回原批次。
     */
    private JSONArray excludeServed(JSONArray raw, int need, int diff, int lv, int stage, int subject, boolean both) {
        // Both passes share seenLocal, so duplicates inside the batch and between the batch and
        // the fill-in questions are dropped by text. For example, with need 5 and 5 raw questions
        // of which 2 were already served, 3 are kept and up to 2 builtin questions are added after
        // the same checks.
        JSONArray pool = new JSONArray();
        Set<String> seenLocal = new HashSet<>();
        try {
            // 本轮已出过的题剔除
            for (int i = 0; i < raw.length(); i++) {
                JSONObject q = raw.optJSONObject(i);
                if (q == null) continue;
                String qt = q.optString("text", "");
                // Dropping empty text here also means such questions never enter
                // servedQuestionTexts or questionAttempts.
                if (qt.length() == 0 || !seenLocal.add(qt)) continue;
                if (servedQuestionTexts.contains(qt)) {
                    Log.i(TAG, "跳过本轮已出过的题（防重复出题）：" + qt);
                    continue;
                }
                // 本轮出题次数已满 MAX_ATTEMPT_PER_Q 的题不再出
                Integer attempts = questionAttempts.get(qt);
                if (attempts != null && attempts >= MAX_ATTEMPT_PER_Q) {
                    Log.i(TAG, "跳过本轮出题次数已满的题：" + qt);
                    continue;
                }
                pool.put(q);
            }
            // 题不够 need：用内置题补足
            if (pool.length() < need && subject != Config.SUBJECT_CUSTOM) {
                // Asks for twice the need to leave spares after filtering; need 5 requests 10.
                int wantBuf = need * 2;
                try {
                    JSONArray builtin = loadBuiltinBatch(wantBuf, diff, lv, stage, subject);
                    for (int b = 0; b < builtin.length() && pool.length() < need; b++) {
                        JSONObject q = builtin.optJSONObject(b);
                        if (q == null) continue;
                        String qt = q.optString("text", "");
                        if (qt.length() == 0 || !seenLocal.add(qt)) continue;
                        if (servedQuestionTexts.contains(qt)) continue;
                        Integer attempts = questionAttempts.get(qt);
                        if (attempts != null && attempts >= MAX_ATTEMPT_PER_Q) continue;
                        pool.put(q);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "防重复出题：补足失败 " + t);
                }
            }
            if (pool.length() < raw.length()) {
                Log.i(TAG, "防重复出题：已出过的题被剔除，" + raw.length() + " → " + pool.length() + " 道");
            }
            return pool;
        } catch (Throwable t) {
            Log.w(TAG, "防重复出题异常，返回原批次 " + t);
            // On an unexpected failure the unfiltered batch is returned, so the round can still go
            // ahead.
            return raw;
        }
    }

    /**
     * 题库不够时的降级挑选：从原题库里挑出本轮出题次数最少、
     * 且没到 MAX_ATTEMPT_PER_Q 上限的题重新出；都已满则返回空。
     */
    private JSONArray pickLeastAttempted(JSONArray raw) {
        // Works in two passes. The first pass finds the lowest attempt count below the cap; the
        // second keeps every distinct text at exactly that count. For example, counts A:1, B:2,
        // C:1, D:0 give a minimum of 0 and pick only D, so the result can be much smaller than the
        // requested count.
        JSONArray picked = new JSONArray();
        if (raw == null || raw.length() == 0) return picked;
        try {
            int minAttempts = Integer.MAX_VALUE;
            for (int i = 0; i < raw.length(); i++) {
                JSONObject q = raw.optJSONObject(i);
                if (q == null) continue;
                // Texts with no entry count as zero attempts.
                int attempts = questionAttempts.get(q.optString("text", "")) == null
                        ? 0 : questionAttempts.get(q.optString("text", ""));
                if (attempts >= MAX_ATTEMPT_PER_Q) continue;
                if (attempts < minAttempts) minAttempts = attempts;
            }
            // MAX_VALUE still here means no question is below the cap. The empty result is the
            // signal fetchBatch uses to unlock.
            if (minAttempts == Integer.MAX_VALUE) {
                Log.w(TAG, "降级取题：所有题本轮出题次数都已满 " + MAX_ATTEMPT_PER_Q + " 次，不再重复出题");
                return picked;
            }
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < raw.length(); i++) {
                JSONObject q = raw.optJSONObject(i);
                if (q == null) continue;
                String qt = q.optString("text", "");
                if (qt.length() == 0 || !seen.add(qt)) continue;
                Integer attempts = questionAttempts.get(qt);
                int attemptsVal = attempts == null ? 0 : attempts;
                if (attemptsVal >= MAX_ATTEMPT_PER_Q) continue;
                if (attemptsVal == minAttempts) picked.put(q);
            }
        } catch (Throwable t) {
            Log.w(TAG, "降级取题异常 " + t);
        }
        return picked;
    }

    /** 异步取题：按题库模式取一批题并剔除本轮已出过的题。
     *  题量不足 count 时如实按取到的量出（只要 ≥1），放行门槛下调到实际题数。 */
    private void fetchBatch() {
        // 捕获当时的参数：异步返回时 cfg 可能已被改掉
        final Config cfg = this.cfg;
        // Every fetch, retries included, starts a new round id. Answers reported after a retry
        // therefore carry the new id.
        this.roundId = String.valueOf(System.currentTimeMillis());
        // The count and pass line are computed on the main thread from the active quiz task or the
        // config, before the worker starts.
        final int level = cfg.level, count = effQuestionCount(), diff = cfg.difficulty;
        final int subject = cfg.subject;
        final int stage = cfg.stage;
        final int passReq = effPassRequired();
        // 科目 6 = 自定义错题
        final boolean isCustom = (subject == Config.SUBJECT_CUSTOM);
        // 题库模式：both = 自定义优先 + 自动生成补足；generated = 只用自动生成
        final String bankMode = LanSyncService.loadBankMode(this);
        // Mode strings are compared exactly. Any other value, including null, falls through to the
        // subject-based choice.
        final boolean both = "both".equals(bankMode);
        final boolean onlyGenerated = "generated".equals(bankMode);
        // Network and bank loading run off the main thread. Changes to batch, the window and lock
        // state are posted back through h.
        new Thread(new Runnable() {
            @Override public void run() {
                JSONArray raw = new JSONArray();
                // Precedence is both, then generated-only, then custom subject, then builtin. In
                // both mode, subject 6 still goes through loadMergedBatch.
                if (both) {
                    raw = loadMergedBatch(count, diff, level, stage, subject);
                } else if (onlyGenerated) {
                    raw = loadBuiltinBatch(count, diff, level, stage, subject);
                } else if (isCustom) {
                    raw = loadCustomBatch(count);
                    // An empty custom bank removes the window and shows a tip while the lock stays
                    // on. The next locked tick re-adds the window, which then has an empty batch.
                    if (raw.length() == 0) {
                        Log.i(TAG, CustomBank.EMPTY_TIP);
                        h.post(new Runnable() { @Override public void run() {
                            batch = new JSONArray();
                            try { hideOverlay(); } catch (Throwable t) { /* ignore hide fail */ }
                            tipNoCustomQuestions();
                        }});
                        return;
                    }
                } else {
                    raw = loadBuiltinBatch(count, diff, level, stage, subject);
                }
                // 防重复出题：按本轮已出过的题再滤一道
                JSONArray pool = excludeServed(raw, count, diff, level, stage, subject, both);
                // Applies only when filtering removed everything and the source had questions. An
                // empty raw leaves pool empty, and an empty batch is posted.
                if (pool.length() == 0 && raw.length() > 0) {
                    Log.w(TAG, "题库已在本轮抽干（已出 " + servedQuestionTexts.size() + " 道），本批允许重复出题 —— 建议在手机上补充错题题库");
                    // 降级：从原题库中挑本轮出题次数最少、且没到上限的题重新出
                    pool = pickLeastAttempted(raw);
                    if (pool.length() == 0) {
                        // 所有题本轮出题次数都已满上限：直接解锁
                        Log.w(TAG, "题库已在本轮抽干且每题都已出满 " + MAX_ATTEMPT_PER_Q
                                + " 次 —— 降级放行（直接解锁），建议在手机上补充错题题库");
                        // Every question is at its cap. The quiz is marked done and unlock runs
                        // directly, bypassing the task judge.
                        h.post(new Runnable() { @Override public void run() {
                            quizDone = true;
                            unlock();
                        }});
                        return;
                    }
                }
                final JSONArray pool2 = pool;
                final int actualCount = pool.length();
                // 题库不足设定数量：全部使用，门槛下调到实际题数
                final int needPass = actualCount > 0 ? Math.min(passReq, actualCount) : passReq;
                if (actualCount > 0 && actualCount < count) {
                    Log.i(TAG, "题库仅 " + actualCount + " 道（要 " + count + " 道），已全部使用；放行门槛下调为 " + needPass);
                }
                h.post(new Runnable() { @Override public void run() {
                    // effPass is set only for a short batch. A full batch keeps -1, so
                    // passRequiredNow falls back to effPassRequired().
                    effPass = -1;
                    if (actualCount > 0 && actualCount < count) {
                        effPass = needPass;
                        tipBankNotEnough(actualCount, needPass);
                    }
                    batch = pool2;
                    batchAnswerBase = answerLog.length();
                    try {
                        // Served texts and attempt counts are recorded only when the batch is
                        // posted, so a batch that never arrives counts as neither.
                        for (int qi = 0; qi < pool2.length(); qi++) {
                            JSONObject q = pool2.optJSONObject(qi);
                            if (q == null) continue;
                            String t = q.optString("text", "");
                            if (t.length() > 0) {
                                servedQuestionTexts.add(t);
                                // 记录每道题本轮出题次数
                                Integer c = questionAttempts.get(t);
                                questionAttempts.put(t, c == null ? 1 : c + 1);
                            }
                        }
                    } catch (Throwable t) { /* ignore */ }
                    Log.i(TAG, "批次就绪 " + pool2.length() + " 道，首题 " + batchSummary(pool2));
                    // Reloads the page only if a WebView exists. Otherwise, while locked, the next
                    // tick's re-show picks up the new batch.
                    if (overlayWeb != null) showOverlay();
                }});
            }
        }).start();
    }

    /**
     * 合并出题：自定义错题优先（与当前科目匹配的排在前面），
     * 不够 need 时用自动生成题补足（自定义科目除外），按题面去重。
     */
    private JSONArray loadMergedBatch(int need, int diff, int lv, int stage, int subject) {
        // Custom questions are requested at three times the need to leave room after dedupe, then
        // split into matched and other lists and placed matched first. For example, need 4 with 2
        // matched and 3 other gives 2 matched plus 2 other. Generated questions fill only what is
        // still missing.
        JSONArray merged = new JSONArray();
        Set<String> seen = new HashSet<>();
        List<JSONObject> matched = new ArrayList<>();   // 与当前科目匹配的自定义题
        List<JSONObject> others = new ArrayList<>();    // 其余自定义题
        // 第一优先级：手机端录入的自定义题
        int fetch = need * 3;
        try {
            JSONArray cust = loadCustomBatch(fetch);
            for (int k = 0; k < cust.length(); k++) {
                JSONObject q = cust.optJSONObject(k);
                if (q == null) continue;
                String t = q.optString("text", "");
                if (t.length() == 0 || !seen.add(t)) continue;
                if (matchesParams(q, subject, stage)) {
                    matched.add(q);
                } else {
                    others.add(q);
                }
            }
        } catch (Throwable t) { Log.w(TAG, "合并取题：读自定义题库失败 " + t); }
        for (int k = 0; k < matched.size() && merged.length() < need; k++) merged.put(matched.get(k));
        for (int k = 0; k < others.size() && merged.length() < need; k++) merged.put(others.get(k));
        // 第二优先级：自动生成题补足
        if (merged.length() < need && subject != Config.SUBJECT_CUSTOM) {
            try {
                // Requests only the shortfall. If some of those texts repeat custom ones, the
                // merged result can end below need.
                JSONArray builtin = loadBuiltinBatch(need - merged.length(), diff, lv, stage, subject);
                for (int b = 0; b < builtin.length() && merged.length() < need; b++) {
                    JSONObject q = builtin.optJSONObject(b);
                    if (q == null) continue;
                    String t = q.optString("text", "");
                    if (t.length() == 0 || !seen.add(t)) continue;
                    merged.put(q);
                }
            } catch (Throwable t) { Log.w(TAG, "合并取题：自动生成补足失败 " + t); }
        }
        Log.i(TAG, "合并题库（自定义优先 + 自动生成补足）：" + merged.length() + " 道（要 " + need + " 道）");
        return merged;
    }

    /** 题目 topic 与当前科目名一致（或当前为自定义科目）即视为匹配 */
    private static boolean matchesParams(JSONObject q, int subject, int stage) {
        boolean same;
        try {
            String topic = q.optString("topic", "").trim();
            if (topic.length() == 0) return false;
            String label = QuizBank.subjectLabel(subject);
            if (label.length() == 0) return false;
            same = topic.equals(label);
        } catch (Throwable t) {
            return false;
        }
        if (same) return true;
        return subject == Config.SUBJECT_CUSTOM;
    }

    /**
     * 取自定义错题：先读本机自定义题库，没有再从服务端拉取。
     */
    private JSONArray loadCustomBatch(int count) {
        // The local bank wins whenever it yields at least one valid question. The server is asked
        // only when the local list is empty, and count limits only that server request, not the
        // local list.
        JSONArray list = new JSONArray();
        try {
            List<Map<String, Object>> bank = CustomBank.load(this);
            if (bank != null && !bank.isEmpty()) {
                for (Map<String, Object> m : bank) {
                    JSONObject q = toQuizJson(m);
                    if (q != null) list.put(q);
                }
                if (list.length() > 0) Log.i(TAG, "使用自定义错题题库 " + list.length() + " 道");
            }
        } catch (Throwable t) { Log.w(TAG, "自定义题库读取失败: " + t); }
        // 本机没有时从服务端拉取
        if (list.length() == 0) {
            try {
                String custUrl = cfg.server + "/api/custom/questions?count=" + count;
                String custJson = httpGet(custUrl);
                // The length check skips empty bodies and the bare two-character JSON bodies {}
                // and [].
                if (custJson != null && custJson.length() > 2) {
                    JSONObject rb = new JSONObject(custJson);
                    JSONArray arr = rb.optJSONArray("questions");
                    if (arr != null && arr.length() > 0) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.optJSONObject(i);
                            if (o == null) continue;
                            JSONObject q = new JSONObject();
                            q.put("text", o.optString("text", ""));
                            JSONArray a = o.optJSONArray("options");
                            q.put("options", a != null ? a : new JSONArray());
                            q.put("answer_index", o.optInt("answer_index", -1));
                            q.put("topic", o.optString("topic", "自定义错题"));
                            q.put("grade", o.optInt("level", 0));
                            q.put("source", "custom");
                            String qt = q.optString("text", "");
                            JSONArray qa = q.optJSONArray("options");
                            int qai = q.optInt("answer_index", -1);
                            // Applies the same validity rules as toQuizJson: non-empty text, at
                            // least two options, and an answer index inside the options.
                            if (qt.length() == 0 || qa == null || qa.length() < 2 || qai < 0 || qai >= qa.length()) continue;
                            list.put(q);
                        }
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "自定义题库拉取失败: " + t);
            }
        }
        return list;
    }

    /**
     * 把自定义错题转成出题 JSON；结构不合法（缺题面 / 选项不足 2 / 答案索引越界）时返回 null，
     * 不让残缺题进批次。
     */
    private static JSONObject toQuizJson(Map<String, Object> m) {
        // Options are converted to strings, and a non-List options value yields no options and a
        // rejection. answer_index must be a Number. For example, options A, B, C with answer_index
        // 3 is rejected, while 2 is kept.
        if (m == null) return null;
        try {
            String text = String.valueOf(m.get("text"));
            Object optsObj = m.get("options");
            JSONArray opts = new JSONArray();
            if (optsObj instanceof List) {
                for (Object o : (List<?>) optsObj) opts.put(String.valueOf(o));
            }
            int ansIdx = m.get("answer_index") instanceof Number
                    ? ((Number) m.get("answer_index")).intValue() : -1;
            if (text.length() == 0 || opts.length() < 2 || ansIdx < 0 || ansIdx >= opts.length()) return null;
            JSONObject q = new JSONObject();
            q.put("text", text);
            q.put("options", opts);
            q.put("answer_index", ansIdx);
            q.put("topic", String.valueOf(m.get("topic")));
            q.put("grade", String.valueOf(m.get("grade")));
            q.put("source", "custom");
            // 透传科目/阶段，无则 0
            q.put("subject", m.get("subject") instanceof Number ? ((Number) m.get("subject")).intValue() : 0);
            q.put("stage", m.get("stage") instanceof Number ? ((Number) m.get("stage")).intValue() : 0);
            return q;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 从服务端自动生成题库取一批题；取不到时改用本地题库。 */
    private JSONArray loadBuiltinBatch(int need, int diff, int lv, int stage, int subject) {
        // Tries the server first, then QuizBank.localJson with the same subject, stage, level,
        // count and difficulty whenever the server returns nothing or the parse throws.
        JSONArray source = new JSONArray();
        try {
            String url = cfg.server + "/api/questions?subject=" + subject
                    + "&stage=" + stage + "&level=" + lv + "&count=" + need + "&need=" + cfg.passRequired
                    + "&difficulty=" + diff + "&token=" + TOKEN;
            String json = httpGet(url);
            if (json != null && json.length() > 2) {
                source = new JSONArray(json);
            }
        } catch (Throwable t) {
            Log.w(TAG, "取题异常，改用本地题库: " + t);
        }
        if (source.length() == 0) {
            try { source = new JSONArray(QuizBank.localJson(subject, stage, lv, need, diff)); } catch (Throwable t) { Log.w(TAG, "本地题库解析失败", t); }
            Log.i(TAG, "使用本地题库 " + source.length() + " 道");
        } else {
            Log.i(TAG, "取到 " + source.length() + " 道题");
        }
        return source;
    }

    /** 当前生效的放行门槛：有下调值(effPass>0)用下调值，否则用任务/配置值 */
    private int passRequiredNow() {
        // Used when the page is built, so the threshold shown reflects whether the last posted
        // batch was short.
        return effPass > 0 ? effPass : effPassRequired();
    }

    /** 题库不足时提示已全部使用、放行门槛已下调。 */
    private void tipBankNotEnough(int actual, int needPass) {
        // Called only from runnables posted to h, so the toast is shown from the main thread.
        try {
            Toast.makeText(this, "题库里只有 " + actual + " 道题，已全部使用；答对 " + needPass
                    + " 题即可放行。", Toast.LENGTH_LONG).show();
        } catch (Throwable t) { Log.w(TAG, "提示题量不足失败: " + t); }
    }

    /** 自定义错题为空时提示先在手机端录入并同步。 */
    private void tipNoCustomQuestions() {
        try {
            Toast.makeText(this, CustomBank.EMPTY_TIP, Toast.LENGTH_LONG).show();
        } catch (Throwable t) { Log.w(TAG, "提示自定义题为空失败: " + t); }
    }

    /** 批次摘要（列出全部题面与答案序号），仅用于日志排查 */
    private static String batchSummary(JSONArray b) {
        // Lists every question with its answer index, not just the first; the output is used only
        // in the batch-ready log line.
        try {
            if (b == null || b.length() == 0) return "(空)";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < b.length(); i++) {
                JSONObject q = b.optJSONObject(i);
                if (q == null) continue;
                sb.append("[").append(i).append("]").append(q.optString("text", "?"))
                  .append(" -> #").append(q.optInt("answer_index", -1)).append("  ");
            }
            return sb.toString().trim();
        } catch (Throwable e) {
            return "(异常 " + e + ")";
        }
    }

    // ===== 解锁 / 播放控制 =====

    private void unlock() {
        // Once unlocked, a later call only removes a quiz window the parent triggered. The window
        // is removed before playback resumes.
        if (!locked) { hideOverlay(); return; }
        locked = false; watchSec = 0;
        hideOverlay();
        // 由本服务暂停的才恢复播放
        if (pausedByUs) WatchState.play();
        pausedByUs = false;
        Log.i(TAG, "已解锁，恢复播放");
        // Published immediately, so the status board does not wait for the next tick to show the
        // unlocked state.
        publishState();
        updateNotification();
    }

    /** 锁定时暂停播放，并记下是本服务暂停的（解锁时据此恢复）。 */
    private void pauseAllPlaying() {
        WatchState.pause();
        pausedByUs = true;
    }

    /**
     * Has two paths. If the window already exists, only the page is reloaded with the current
     * batch. Otherwise the display is measured, the window and WebView are built, the bridge is
     * attached and the page is loaded.
     */
    private void showOverlay() {
        // 没有悬浮窗权限时只记日志、不挂窗
        if (!PermissionUtil.overlayUsable(this)) {
            Log.w(TAG, "悬浮窗权限未授权，无法弹题（请在家长设置里授权）");
            return;
        }
        // 已显示则只刷新题目内容，不重复 addView
        if (overlay != null) {
            try {
                if (overlayWeb != null) {
                    overlayWeb.loadDataWithBaseURL("http://quiz.local/", buildQuizHtml(), "text/html", "UTF-8", null);
                    overlayWeb.requestFocus();
                }
            } catch (Throwable t) { Log.w(TAG, "刷新题目失败", t); }
            return;
        }
        try {
        // 优先用 Display.Mode 的物理分辨率，取不到再用 getRealSize
        int w, ht;
        // Display.Mode reports the panel resolution, which can exceed the app's metrics. For
        // example, logical 1920x1080 with a 3840x2160 mode yields a 3840x2160 window.
        try {
            Display dsp = wm.getDefaultDisplay();
            try {
                Display.Mode mode = dsp.getMode();
                w = mode.getPhysicalWidth(); ht = mode.getPhysicalHeight();
            } catch (Throwable ignore) {
                Point real = new Point();
                dsp.getRealSize(real);
                w = real.x; ht = real.y;
            }
            DisplayMetrics dm = getResources().getDisplayMetrics();
            if (dm.widthPixels != w || dm.heightPixels != ht) {
                Log.i(TAG, "逻辑 " + dm.widthPixels + "x" + dm.heightPixels + " 物理 " + w + "x" + ht + " -> 按物理尺寸铺满");
            }
        } catch (Throwable ignore) {
            // 兜底：逻辑尺寸
            DisplayMetrics dm = getResources().getDisplayMetrics();
            w = dm.widthPixels; ht = dm.heightPixels;
        }
        Log.i(TAG, "悬浮窗尺寸 " + w + "x" + ht);
        physW = w;          // 记下物理尺寸，供广告位换算 + 页面 CSS 尺寸用
        physH = ht;

        // The window is sized in pixels to the measured size rather than MATCH_PARENT. No
        // FLAG_NOT_FOCUSABLE is set, so the window takes key focus, and the keep-screen-on and
        // turn-screen-on flags keep the display awake while the quiz shows.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                w, ht,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        // 左上角对齐 + 全尺寸，按像素铺满
        lp.gravity = Gravity.TOP | Gravity.LEFT;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0D1B2A);
        // 悬浮窗需要能拿到按键焦点，方向键才能送到页面
        root.setFocusableInTouchMode(true);
        root.setFocusable(true);

        overlayWeb = new WebView(this);
        WebSettings ws = overlayWeb.getSettings();
        // JavaScript is required for the page logic and the AndroidQuizBridge calls.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // 关闭宽视口与缩放，按设备密度正常排版
        ws.setUseWideViewPort(false);
        ws.setLoadWithOverviewMode(false);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        // A fixed text zoom of 100 ignores the system font scale, so the page layout matches cssW
        // and cssH.
        ws.setTextZoom(100);

        ws.setMediaPlaybackRequiresUserGesture(false); // 媒体播放无需用户手势
        overlayWeb.setBackgroundColor(0xFF0D1B2A);
        // 让 WebView 自己也能拿到焦点，方向键/确定键先到页面
        overlayWeb.setFocusableInTouchMode(true);
        overlayWeb.setFocusable(true);
        // 页面加载完成后主动获取焦点
        overlayWeb.setWebViewClient(new WebViewClient() {
            // Focus is requested again after every load, including reloads, so directional keys
            // keep reaching the page.
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.requestFocus();
                view.setFocusableInTouchMode(true);
            }
        });
        // 按键一律不拦截，交给 WebView 处理
        overlayWeb.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent e) {
                // Returning false leaves every key unconsumed here, so the WebView handles it.
                return false;
            }
        });

        // JS → Java 通信接口
        overlayWeb.addJavascriptInterface(new Object() {
            // 答题结束：标记弹题任务完成并尝试解锁
            @JavascriptInterface public void exitToVideo() {
                // Bridge methods run on a WebView background thread, so anything that changes
                // state or views is posted to h.
                h.post(new Runnable() { @Override public void run() { onQuizFinished(); } });
            }
            // 结果页展示原生广告
            @JavascriptInterface public void showResultAd() {
                h.post(new Runnable() { @Override public void run() { showResultAdNative(); } });
            }
            // 移除结果页广告
            @JavascriptInterface public void hideResultAd() {
                h.post(new Runnable() { @Override public void run() { removeResultAd(); } });
            }
            // 关闭广告
            @JavascriptInterface public void closeAd() {
                h.post(new Runnable() { @Override public void run() { removeResultAd(); } });
            }
            // 页面布局信息写入日志，便于排查
            @JavascriptInterface public void logLayout(String s) {
                // Runs directly on the bridge thread; it only logs.
                Log.i(TAG, "页面布局: " + s);
            }
            // 逐题作答记录
            @JavascriptInterface public void recordAnswer(final String rec) {
                // Posted to h like the other state changes; reportAnswers sends the HTTP post on
                // its own thread. Malformed JSON is caught and only logged.
                h.post(new Runnable() { @Override public void run() { try {
                    if (rec == null || rec.length() == 0) return;
                    JSONObject o = new JSONObject(rec);
                    answerLog.put(o);
                    reportAnswers(); // 每答一题即时上报（失败不影响答题）
                } catch (Throwable t) { Log.w(TAG, "作答上报失败（不影响答题）: " + t); } } });
            }
            // 「再试一次」：返回下一批题；超过 MAX_RETRY 次则降级放行（直接解锁）
            @JavascriptInterface public String nextBatch() {
                // Returns synchronously to the page. fetchBatch is posted to the main thread, so the
                // returned string is whatever batch held at the moment of the call, and the new
                // batch later reaches the page through the posted reload.
                retryCount++;
                if (retryCount > MAX_RETRY) {
                    Log.w(TAG, "「再试一次」次数已达上限(" + MAX_RETRY + ") —— 降级放行（直接解锁），本轮不再重复出题");
                    h.post(new Runnable() { @Override public void run() {
                        quizDone = true;
                        unlock();
                    }});
                    // An empty array tells the page there are no further questions.
                    return "[]";
                }
                h.post(new Runnable() { @Override public void run() { fetchBatch(); } });
                return batch != null ? batch.toString() : "[]";
            }
        }, "AndroidQuizBridge");

        root.addView(overlayWeb, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Throws when overlay permission is missing or revoked; the outer catch then leaves
        // overlay null.
        wm.addView(root, lp);
        overlay = root;
        // Saved so resumeOverlayAfterDialog can re-add the same view with identical size and
        // flags.
        overlayLp = lp; // 保存以便临时挂起/恢复
        String html = buildQuizHtml();
        // The current batch is embedded in the generated HTML string rather than fetched by the
        // page.
        overlayWeb.loadDataWithBaseURL("http://quiz.local/", html, "text/html", "UTF-8", null);
        overlayWeb.requestFocus();
        root.requestFocus();
        Log.i(TAG, "悬浮窗已显示");
        } catch (Throwable t) {
            // 挂窗失败只记日志，overlay 保持为空
            Log.e(TAG, "showOverlay 失败（缺少悬浮窗权限？）", t);
            overlay = null;
        }
    }

    /** 屏幕密度系数（dp ↔ 物理像素换算），取不到按 1 */
    private float adDensity() {
        // Returns 1 when density is zero or negative or cannot be read, which avoids dividing by
        // zero in cssW and cssH.
        try { float d = getResources().getDisplayMetrics().density; return d > 0 ? d : 1f; }
        catch (Throwable t) { return 1f; }
    }
    /** 物理宽高换算成页面 CSS 尺寸 */
    private int cssW() { return Math.round(physW / adDensity()); }
    /**
     * For example, physW 1920 at density 2.0 gives a CSS width of 960.
     */
    private int cssH() { return Math.round(physH / adDensity()); }

    /** 组装答题页 HTML，把当前批次题目写成字符串传入 */
    private String buildQuizHtml() {
        String q = batch != null ? batch.toString() : "[]";
        boolean adOn = AdManager.get(this).isEnabled();
        // 触屏设备用竖排样式，其余用默认样式
        if (isTouchMode()) {
            Log.i(TAG, "答题页使用触屏竖排样式");
            return QuizPage.buildTouch(q, passRequiredNow(), effQuestionCount(),
                    cfg.levelLabel(), cfg.difficulty, cssW(), cssH(), adOn);
        }
        return QuizPage.build(q, passRequiredNow(), effQuestionCount(), cfg.rangeLabel(), cfg.difficulty, cssW(), cssH(), adOn);
    }

    /** 当前设备是否使用触屏样式 */
    private boolean isTouchMode() {
        // Reloads Config from disk on every call, so a uiMode change takes effect on the next page
        // build even though step() does not compare it.
        try {
            Config cf = Config.load(this);
            return DeviceMode.isTouch(this, cf.uiMode);
        } catch (Throwable t) { return false; }
    }

    /** 取页面广告位坐标后放置结果页原生广告 */
    private void showResultAdNative() {
        // Runs only while the quiz window exists and ads are enabled.
        if (overlay == null || overlayWeb == null) return;
        // 广告未启用则不展示
        if (!AdManager.get(this).isEnabled()) return;
        // Any earlier banner is removed first, so at most one native ad view sits on the window.
        removeResultAd();
        try {
            overlayWeb.evaluateJavascript("adSlotRect()", new ValueCallback<String>() {
                @Override public void onReceiveValue(String rect) {
                    // evaluateJavascript returns the result as a JSON string literal, so the
                    // quotes are stripped before the comma split.
                    final String r = (rect == null) ? "" : rect.replace("\"", "").trim();
                    h.post(new Runnable() { @Override public void run() { placeResultAd(r); } });
                }
            });
        } catch (Throwable t) { Log.w(TAG, "获取广告位失败: " + t); }
    }

    /** adSlotRect = "左,顶,宽,高[,页脚底边]"（CSS 像素，乘密度换算为物理像素） */
    private void placeResultAd(String rect) {
        // For example, at density 1.5 the rect 100,400,600,120 becomes left 150, top 600, width
        // 900 and height 180 in physical pixels.
        if (overlay == null || rect == null || rect.isEmpty()) return;
        try {
            String[] p = rect.split(",");
            if (p.length < 4) return;
            float s = adDensity();
            int l = (int) Math.round(Double.parseDouble(p[0]) * s);
            int t = (int) Math.round(Double.parseDouble(p[1]) * s);
            int ww = (int) Math.round(Double.parseDouble(p[2]) * s);
            int hh = (int) Math.round(Double.parseDouble(p[3]) * s);
            if (ww <= 0 || hh <= 0) return;
            // 广告位顶边在页脚底边之上（重叠）则放弃展示
            int footBottom = 0;
            if (p.length >= 5) footBottom = (int) Math.round(Double.parseDouble(p[4]) * s);
            // Any positive fifth value below which the ad top falls aborts placement and tells the
            // page to hide its slot.
            if (footBottom > 0 && t < footBottom) {
                Log.w(TAG, "广告位与页脚重叠，放弃展示广告（页脚底边=" + footBottom + "，广告位顶边=" + t + "）");
                hideWebAd();
                return;
            }
            // 裁剪到屏幕范围内
            if (l < 0) { ww += l; l = 0; }
            if (t < 0) { hh += t; t = 0; }
            // Clips to the measured window. For example, physW 1920 with left 1500 and width 600
            // clips the width to 420.
            if (l + ww > physW) ww = physW - l;
            if (t + hh > physH) hh = physH - t;
            // A rect lying entirely off screen ends here and hides the page slot.
            if (ww <= 0 || hh <= 0) { hideWebAd(); return; }
            AdBanner banner = new AdBanner(this, false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ww, hh);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.leftMargin = l; lp.topMargin = t;
            ((ViewGroup) overlay).addView(banner, lp);
            // Kept so removeResultAd can detach the banner later.
            resultAdView = banner;
            AdManager.get(this).showBanner(this, banner.content(), new AdProvider.LoadCallback() {
                @Override public void onLoaded(Object ad) { }
                // Failure hides only the page slot; the native banner view stays attached until
                // removeResultAd runs.
                @Override public void onFailed(String err) {
                    // 加载失败：让页面隐藏广告位
                    hideWebAd();
                }
            });
            Log.i(TAG, "结果页广告已放置 " + ww + "x" + hh + " @ " + l + "," + t);
        } catch (Throwable t) { Log.w(TAG, "放置结果页广告失败: " + t); removeResultAd(); }
    }

    /** 让页面隐藏广告位 */
    private void hideWebAd() {
        // The call is wrapped in a JavaScript try, so a page without hideAd does not raise an
        // error.
        try { if (overlayWeb != null) overlayWeb.evaluateJavascript("try{hideAd();}catch(e){}", null); }
        catch (Throwable ignore) {}
    }

    private void removeResultAd() {
        try {
            // Checks overlay as well, because after hideOverlay the banner has no parent to be
            // removed from; the reference is cleared in either case.
            if (resultAdView != null && overlay != null)
                ((ViewGroup) overlay).removeView(resultAdView);
        } catch (Throwable ignore) {}
        resultAdView = null;
    }

    /** 答题悬浮窗是否已显示 */
    public static boolean isQuizOverlayVisible() {
        // Reads the volatile instance once, so the null check and the field read use the same
        // object.
        QuizService s = sInstance;
        return s != null && s.overlay != null;
    }

    /** 弹对话框前调用：把答题悬浮窗临时从 WM 摘下，避免盖住对话框。
     *  仅摘窗不释放 WebView，题目页状态保留。 */
    public static void suspendOverlayForDialog() {
        // Static entry for other components. The removal itself is posted to the main thread, so
        // it takes effect after the caller returns.
        final QuizService s = sInstance;
        if (s == null) return;
        try {
            s.h.post(new Runnable() { @Override public void run() {
                // Skips when there is no window or it is already detached, so repeated calls
                // remove the view only once.
                if (s.overlay == null || s.overlaySuspended) return;
                try {
                    s.wm.removeView(s.overlay);
                    s.overlaySuspended = true;
                    Log.i(TAG, "答题悬浮窗已临时挂起（配对确认弹窗）");
                } catch (Throwable t) { Log.w(TAG, "挂起悬浮窗失败", t); }
            }});
        } catch (Throwable ignore) {}
    }

    /** 对话框关闭后恢复答题悬浮窗（用同样参数重新 addView） */
    public static void resumeOverlayAfterDialog() {
        final QuizService s = sInstance;
        if (s == null) return;
        try {
            s.h.post(new Runnable() { @Override public void run() {
                // Re-adds only a window that was suspended and has saved params, so calling this
                // without a prior suspend does nothing.
                if (s.overlay == null || !s.overlaySuspended || s.overlayLp == null) return;
                try {
                    s.wm.addView(s.overlay, s.overlayLp);
                    s.overlaySuspended = false;
                    if (s.overlayWeb != null) s.overlayWeb.requestFocus();
                    Log.i(TAG, "答题悬浮窗已恢复");
                } catch (Throwable t) { Log.w(TAG, "恢复悬浮窗失败", t); }
            }});
        } catch (Throwable ignore) {}
    }

    private void hideOverlay() {
        // Clearing the flag first makes a later resume call do nothing. When the window was
        // suspended, removeView throws because it is already detached; that is only logged, and
        // the references are cleared either way.
        overlaySuspended = false;
        if (overlay != null) {
            try { wm.removeView(overlay); } catch (Throwable t) { Log.w(TAG, "removeView fail", t); }
            if (overlayWeb != null) overlayWeb.destroy();
            overlay = null; overlayWeb = null;
        }
    }

    // ===== 通知 =====

    private void createChannel() {
        // Low importance and no badge keep the permanent service notification quiet.
        NotificationChannel ch = new NotificationChannel(CH_ID, "数学小挑战守护", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    private Notification buildNotification() {
        Intent i = new Intent(this, SettingsActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later, and
        // FLAG_UPDATE_CURRENT reuses the same intent on every rebuild.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(this, CH_ID);
        b.setContentTitle("数学小挑战守护中")
         .setContentText(statusText())
         .setSmallIcon(android.R.drawable.ic_menu_agenda)
         .setOngoing(true)
         .setContentIntent(pi);
        return b.build();
    }

    /**
     * For example, intervalMin 15 with watchSec 300 gives remain 600, shown as 10 min 0 s.
     */
    private String statusText() {
        if (locked) return "已锁定，正在答题中";
        if (cfg.intervalMin <= 0) return "弹窗已关闭（间隔=0）";
        long remain = Math.max(0, cfg.intervalMin * 60L - watchSec);
        String hint = WatchState.musicActive ? "（正在观看）" : "（当前未在播放）";
        String lvTag = cfg.levelLabel() + " 难度" + cfg.difficulty;
        return "距下次答题还有 " + remain / 60 + " 分 " + remain % 60 + " 秒　·　" + lvTag + hint;
    }

    /**
     * 人眼可读的守护状态行（供状态看板用）。
     * 读 publishState 写入的私有 SharedPreferences。锁定显示待答题数+解锁任务模式；未锁定显示倒计时。
     */
    public static String statusLine(Context ctx) {
        // Reads the preferences written by publishState. A missing updated_at key means
        // publishState has never written this file.
        try {
            SharedPreferences p = ctx.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
            if (!p.contains(K_UPDATED)) return "守护服务未运行";
            boolean locked = p.getBoolean(K_LOCKED, false);
            long remainSec = p.getLong(K_REMAIN, 0);
            int quizLeft = p.getInt(K_QUIZ_LEFT, 0);
            int mode = p.getInt(K_MODE, 0);
            StringBuilder sb = new StringBuilder();
            if (locked) {
                sb.append("🔒 已锁定 · 等待完成解锁任务");
                if (quizLeft > 0) sb.append("（待答 ").append(quizLeft).append(" 题）");
            } else {
                sb.append("🔓 已解锁");
                if (remainSec > 0) sb.append(" · 距下次弹题 ").append(remainSec / 60).append(" 分 ").append(remainSec % 60).append(" 秒");
            }
            // Mode 1 is shown as any task completes and mode 2 as all tasks complete; mode 0 adds
            // nothing.
            if (mode == TaskSet.MODE_ANY) sb.append(" · 任意完成");
            else if (mode == TaskSet.MODE_ALL) sb.append(" · 全部完成");
            return sb.toString();
        } catch (Throwable t) {
            // Any read failure returns an empty line rather than an error text.
            return "";
        }
    }

    // ===== 状态外发（状态看板）=====

    private static final String STATE_PREFS = "gx_guard_state";
    private static final String K_LOCKED = "locked";
    private static final String K_REMAIN = "remaining_sec";
    private static final String K_QUIZ_LEFT = "quiz_left";
    private static final String K_UPDATED = "updated_at";
    private static final String K_MODE = "mode";
    private static final String K_QUIZ_DONE = "quiz_done";
    private static final String K_TIMED_DONE = "timed_done";

    /** 每 tick 把当前状态写入私有 SharedPreferences，供状态看板读取。 */
    private void publishState() {
        try {
            // max(1, intervalMin) keeps remain positive when popups are off. For example,
            // intervalMin 0 with watchSec held at 0 publishes 60 seconds.
            long remain = locked ? 0 : Math.max(0, Math.max(1, cfg.intervalMin) * 60L - watchSec);
            int quizLeft = 0;
            // Subtracts the number of answers recorded since the current batch was posted from its
            // size; the max(0, …) below keeps the result from going negative.
            try { quizLeft = (batch != null && batch.length() > 0) ? batch.length() - (answerLog.length() - batchAnswerBase) : 0; } catch (Throwable ig) {}
            TaskSet ts = tasks(); int mode = ts == null ? TaskSet.MODE_SINGLE : ts.mode;
            getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean(K_LOCKED, locked)
                    .putLong(K_REMAIN, remain)
                    .putInt(K_QUIZ_LEFT, Math.max(0, quizLeft))
                    .putLong(K_UPDATED, System.currentTimeMillis())
                    .putInt(K_MODE, mode)
                    .putBoolean(K_QUIZ_DONE, quizDone)
                    .putBoolean(K_TIMED_DONE, timedDone)
                    .apply(); // 异步落盘，不阻塞 tick
        } catch (Throwable t) { Log.w(TAG, "状态外发失败", t); }
    }

    /** 家长手动触发答题：立即取题并弹出答题悬浮窗。 */
    private void triggerQuizNow() {
        // Does not call lock(), so locked and the timers stay as they were while the quiz window
        // is shown.
        try {
            fetchBatch();
            showOverlay();
            Log.i(TAG, "家长手动触发答题");
        } catch (Throwable t) {
            Log.w(TAG, "手动触发答题失败", t);
        }
    }

    private void updateNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // Uses the same id as startForeground, so this replaces the foreground notification
            // text rather than adding a new one.
            try { nm.notify(1, buildNotification()); } catch (Throwable t) { Log.w(TAG, "notify fail", t); }
        }
    }

    // ===== HTTP =====

    private String httpGet(String urlStr) throws Exception {
        // Lines are joined without separators, which is fine for JSON. A non-2xx response makes
        // getInputStream throw, and callers catch that.
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setConnectTimeout(4000); c.setReadTimeout(5000);
        c.setRequestMethod("GET");
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) sb.append(line);
        } finally { c.disconnect(); }
        return sb.toString();
    }

    /**
     * Returns the status code, a space and the body, reading the error stream for non-2xx codes,
     * so the caller only logs the result and never throws on an HTTP error status.
     */
    private String httpPost(String urlStr, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setConnectTimeout(4000); c.setReadTimeout(5000);
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        int code;
        StringBuilder sb = new StringBuilder();
        try {
            OutputStream os = c.getOutputStream();
            os.write(body.getBytes("UTF-8")); os.close();
            code = c.getResponseCode();
            InputStream is = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
            if (is != null) try (BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                String line;
                while ((line = r.readLine()) != null) sb.append(line);
            }
        } finally { c.disconnect(); }
        return code + " " + sb.toString();
    }

    /**
     * 上报作答到服务端 /api/submit。
     * 每答一题即时增量上报（reportedCount 记录已上报条数）；失败不回滚。
     */
    private void reportAnswers() {
        // Counts right answers across the whole log but sends only the unsent records. For
        // example, with 3 records, 2 of them right, and reportedCount 2, the body carries right 2,
        // total 3 and only the third record. reportedCount moves before the post, so a failed post
        // is not resent.
        try {
            Config cf = Config.load(this);
            final String server = cf.server;
            // Reloads config from disk for the server address, so a report uses the latest saved
            // settings rather than cfg.
            if (server == null || server.length() == 0) return;
            int right = 0;
            for (int i = 0; i < answerLog.length(); i++) {
                JSONObject o = answerLog.optJSONObject(i);
                if (o != null && o.optBoolean("right", false)) right++;
            }
            JSONArray delta = new JSONArray();
            for (int i = reportedCount; i < answerLog.length(); i++) {
                JSONObject o = answerLog.optJSONObject(i);
                if (o != null) delta.put(o);
            }
            reportedCount = answerLog.length();
            JSONObject body = new JSONObject();
            body.put("token", TOKEN);
            body.put("round", roundId);
            body.put("right", right);
            body.put("total", answerLog.length());
            body.put("answers", delta);
            body.put("source", "tv");
            // 附带当前出题配置
            body.put("subject", cf.subject);
            body.put("stage", cf.stage);
            body.put("level", cf.level);
            body.put("difficulty", cf.difficulty);
            body.put("question_count", cf.questionCount);
            body.put("pass_required", cf.passRequired);
            final String json = body.toString();
            new Thread(new Runnable() { @Override public void run() {
                try { Log.i(TAG, "作答结果已上报: " + httpPost(server + "/api/submit", json)); }
                catch (Throwable t) { Log.w(TAG, "作答结果上报失败（不影响答题）: " + t); }
            }}).start();
        } catch (Throwable t) {
            Log.w(TAG, "作答结果上报失败（不影响答题）: " + t);
        }
    }

    /**
     * Started-only service; binding returns null.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
                  // Removing the tick first stops step() from re-adding the window after
                  // hideOverlay removes it.
                  h.removeCallbacks(tick); hideOverlay(); super.onDestroy();
    }
}
