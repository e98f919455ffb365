package com.quiz.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** 守护服务：计时 → 锁定暂停 → 弹题 → 作答上报替身服务端 → 按规则解锁恢复播放；各题源。 */
@RunWith(RobolectricTestRunner.class)
public class QuizServiceTest {
    /**
     * One stub process serves the whole class; stopServer destroys it.
     */
    private static Process server;
    private static String base;
    /**
     * Passed to the stub as its last argument and emptied before each test, so stored() sees only
     * that test's traffic.
     */
    private static File store;

    private Application app;
    private ShadowAudioManager audio;
    /**
     * Controller of the service under test; tearDown destroys it if it is set.
     */
    private ServiceController<QuizService> svc;

    /** 出题服务端替身作为独立进程启动（端口 0 自选），读出它打印的地址。 */
    @BeforeClass public static void startServer() throws Exception {
        store = File.createTempFile("quiz-store", ".jsonl");
        File log = File.createTempFile("quiz-server", ".log");
        // Runs the JDK's own java launcher directly on a source file. Port 0 lets the stub pick a
        // free port, and the stubs/ paths resolve against the working directory.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/quiz-server/QuizServer.java", "0",
                "stubs/quiz-server/questions.json", "stubs/quiz-server/custom.json", store.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        Pattern p = Pattern.compile("QuizServer (http://127\\.0\\.0\\.1:\\d+)");
        // Reads the log up to 300 times, 100 ms apart (about 30 s), and stops as soon as base is
        // set.
        for (int i = 0; i < 300 && base == null; i++) {
            Matcher m = p.matcher(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
            if (m.find()) base = m.group(1); else Thread.sleep(100);
        }
        // A failure here fails every test in the class.
        assertNotNull("替身服务端未启动", base);
    }

    @AfterClass public static void stopServer() { if (server != null) server.destroy(); }

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Overlay permission, active music and an interactive screen together make a starting
        // state that counts as screen-on playback.
        ShadowSettings.setCanDrawOverlays(true);
        audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        audio.setIsMusicActive(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        Files.write(store.toPath(), new byte[0]);
    }

    /**
     * LanSyncService is stopped too, because the push test starts it.
     */
    @After public void tearDown() { if (svc != null) svc.destroy(); LanSyncService.stop(); }

    // ===== 工具 =====

    private void start(Intent extras) { svc = Robolectric.buildService(QuizService.class, extras).create().startCommand(0, 1); idle(0); }

    /**
     * Later commands go to the same running instance, with start id 2.
     */
    private void command(Intent extras) { svc.withIntent(extras).startCommand(0, 2); idle(0); }

    /**
     * idleFor advances the main looper's clock by sec seconds and runs whatever falls due; idle(0)
     * runs only what is already due.
     */
    private static void idle(int sec) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec)); }

    /** 等后台取题/上报线程（真线程）结果，最多 10 秒。 */
    private static void waitFor(Callable<Boolean> c) throws Exception {
        // Makes 200 tries 50 ms apart (about 10 s). Each try first runs the work posted back to
        // the main thread.
        for (int i = 0; i < 200; i++) { idle(0); if (c.call()) return; Thread.sleep(50); }
        fail("等待超时");
    }

    private static String stored() throws Exception { return new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8); }

    /** 悬浮窗里的 WebView（从窗口管理器取挂上的根视图）。 */
    private WebView web() {
        // Takes the most recently added window view as the overlay root, with the WebView as its
        // first child.
        List<View> v = ((ShadowWindowManagerImpl) Shadow.extract(svc.get().getSystemService(Context.WINDOW_SERVICE))).getViews();
        return (WebView) ((ViewGroup) v.get(v.size() - 1)).getChildAt(0);
    }

    private String page() { return shadowOf(web()).getLastLoadDataWithBaseURL().data; }

    /**
     * Takes the first public method with that name, so overloads are not told apart.
     */
    private Object bridge(String name, Object... args) throws Exception {
        Object b = shadowOf(web()).getJavascriptInterface("AndroidQuizBridge");
        for (Method m : b.getClass().getMethods()) {
            if (!m.getName().equals(name)) continue;
            m.setAccessible(true);
            return m.invoke(b, args);
        }
        throw new AssertionError("桥接口没有 " + name);
    }

    /**
     * Returns the key code of the last media key dispatched, or -1 when none has been.
     */
    private int lastKey() { List<KeyEvent> k = audio.getDispatchedMediaKeyEvents(); return k.isEmpty() ? -1 : k.get(k.size() - 1).getKeyCode(); }

    /**
     * Points the service at the stub, with two questions per batch and one right answer needed to
     * pass.
     */
    private Intent cfg() { return new Intent().putExtra("server", base).putExtra("question_count", 2).putExtra("pass_required", 1); }

    /**
     * Saves a set holding a quiz task and a timed task of timedMin minutes under the given rule.
     * It then starts with force_lock so the lock comes at once.
     */
    private void lockWithTasks(int mode, int timedMin) {
        TaskSet ts = new TaskSet(); ts.mode = mode;
        Task timed = Task.of(TaskType.TIMED); timed.setInt("duration_min", timedMin);
        ts.tasks.add(Task.of(TaskType.QUIZ)); ts.tasks.add(timed);
        TaskStore.save(app, ts);
        start(cfg().putExtra("force_lock", true));
    }

    // ===== 计时、锁定、弹题、上报、单选解锁、恢复播放 =====

    @Test public void countsScreenOnPlaybackThenLocksReportsAndUnlocks() throws Exception {
        // With a 1-minute interval the idles below add up to 200 s, but only the last 60 s are
        // screen-on playback.
        start(cfg().putExtra("interval_min", 1));
        waitFor(() -> stored().contains("\"/api/config\"") && stored().contains("\"interval_min\":1")); // 启动参数已保存并同步
        PowerManager pm = (PowerManager) svc.get().getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIsInteractive(false); idle(70);                       // 息屏播放：不计
        shadowOf(pm).setIsInteractive(true); audio.setIsMusicActive(false); idle(70); // 亮屏未播放：不计
        audio.setIsMusicActive(true); idle(58);
        assertFalse(QuizService.isQuizOverlayVisible());
        assertEquals(-1, lastKey());
        idle(2);                                                              // 累计满 60 秒 → 锁定
        assertTrue(QuizService.isQuizOverlayVisible());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, lastKey());
        // Both questions come from the stub's questions.json.
        waitFor(() -> page().contains("7 + 8 = ?") && page().contains("6 × 7 = ?")); // 替身服务端的题进了答题页

        bridge("recordAnswer", "{\"text\":\"7 + 8 = ?\",\"chosen\":1,\"correct\":1,\"right\":true}");
        // (?s) lets .* run across the store's lines. The submit must carry 1 right out of 1, along
        // with the answer's text.
        waitFor(() -> stored().matches("(?s).*\"/api/submit\".*\"right\":1,\"total\":1,\"answers\":\\[\\{\"text\":\"7 \\+ 8 = \\?\".*"));
        bridge("exitToVideo"); idle(0);                                       // 单选（仅答题任务）：答完即放行
        assertFalse(QuizService.isQuizOverlayVisible());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, lastKey());
    }

    /** 触屏结果页（开广告）的「关闭广告」点了就关：元素上绑着 closeAd。 */
    @Test public void touchResultPageAdCloseIsBound() {
        String html = QuizPage.buildTouch("[]", 1, 1, "五年级上册", 3, 960, 540, true);
        // The attribute is matched as an exact string, so different quoting or attribute order
        // would fail.
        assertTrue(html.contains("id=\"adclose\" onclick=\"closeAd()\""));
    }

    // ===== 组合规则 任意 / 全部（含定时任务）=====

    @Test public void anyUnlocksOnQuizButAllWaitsForTimedTask() throws Exception {
        lockWithTasks(TaskSet.MODE_ANY, 1);
        waitFor(() -> page().contains("7 + 8 = ?"));
        bridge("exitToVideo"); idle(0);
        assertFalse(QuizService.isQuizOverlayVisible());
        // The next lockWithTasks builds a new service, so the first one is destroyed here.
        svc.destroy();

        lockWithTasks(TaskSet.MODE_ALL, 1);
        waitFor(() -> page().contains("7 + 8 = ?"));
        // The lock began at force_lock and idle(0) adds no time, so these 58 s plus the 2 s below
        // make exactly one minute.
        bridge("exitToVideo"); idle(58);                                      // 答完但定时未到：仍锁定
        assertTrue(QuizService.isQuizOverlayVisible());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, lastKey());
        idle(2);                                                              // 锁定满 1 分钟 → 放行
        assertFalse(QuizService.isQuizOverlayVisible());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, lastKey());

        TaskSet walk = new TaskSet(); walk.mode = TaskSet.MODE_ANY; walk.tasks.add(Task.of(TaskType.WALK));
        assertTrue(UnlockJudge.satisfied(walk.mode, UnlockJudge.activeTasks(walk, false), false, false)); // 其他类型算已完成，同单选/全部
    }

    // ===== 家长手动触发答题（未锁定）：答完即关窗 =====

    @Test public void parentTriggeredQuizClosesWhenFinished() throws Exception {
        // Without force_lock the quiz opens with no lock, so finishing it needs no unlock rule.
        start(cfg().putExtra("trigger_quiz", true));
        waitFor(() -> page().contains("7 + 8 = ?"));
        bridge("exitToVideo"); idle(0);
        assertFalse(QuizService.isQuizOverlayVisible());
    }

    // ===== 再试一次的重复上限 → 降级放行 =====

    @Test public void retryRepeatsEachQuestionAtMostTwiceThenFallsBackToUnlock() throws Exception {
        start(cfg().putExtra("force_lock", true));
        waitFor(() -> page().contains("7 + 8 = ?") && page().contains("6 × 7 = ?"));
        // A new page is detected by the identity of the load record, so a reload with identical
        // HTML still counts.
        Object before = shadowOf(web()).getLastLoadDataWithBaseURL();
        bridge("nextBatch");                                                  // 题库只有 2 道：第二次出同样两题
        waitFor(() -> shadowOf(web()).getLastLoadDataWithBaseURL() != before);
        assertTrue(page().contains("7 + 8 = ?") && page().contains("6 × 7 = ?"));
        bridge("nextBatch");                                                  // 每题都已出满 2 次 → 放行
        waitFor(() -> !QuizService.isQuizOverlayVisible());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, lastKey());
    }

    /** 服务端不给题 → 本地题库；「再试一次」第 4 次降级放行。 */
    @Test public void noServerQuestionsUsesLocalBankAndRetryLimitUnlocks() throws Exception {
        // Uses an address other than the stub's, so no questions come from a server.
        start(cfg().putExtra("server", "http://127.0.0.1:9").putExtra("force_lock", true));
        waitFor(() -> !page().contains("JSON.parse(\"[]\")"));                 // 本地题库出的题
        for (int i = 0; i < 3; i++) {
            Object before = shadowOf(web()).getLastLoadDataWithBaseURL();
            // nextBatch returns the new batch as JSON, and the first three retries still give
            // questions.
            assertNotEquals("[]", bridge("nextBatch"));
            waitFor(() -> shadowOf(web()).getLastLoadDataWithBaseURL() != before);
            assertTrue(QuizService.isQuizOverlayVisible());
        }
        // The fourth retry returns an empty batch, and once the looper runs the overlay is gone.
        assertEquals("[]", bridge("nextBatch"));
        idle(0);
        assertFalse(QuizService.isQuizOverlayVisible());
    }

    // ===== 服务运行中在解锁页改成「全部完成」+ 定时，20 秒内生效 =====

    @Test public void unlockTabEditGovernsRunningGuard() throws Exception {
        ParentPassword.set(app, "1234");
        // idle(2) lets the first tick read the task set before the UI edits it.
        start(cfg()); idle(2);                                                // 首个 tick 已读入任务集
        View root = LauncherActivityTest.root(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        LauncherActivityTest.click(root, "解锁");
        LauncherActivityTest.enter(ShadowAlertDialog.getLatestAlertDialog(), "1234");
        LauncherActivityTest.click(root, "时间解锁");
        LauncherActivityTest.click(root, "全部完成");
        // Read back after the edit, so the test follows whatever duration the tab stored.
        int min = TaskStore.load(app).find(TaskType.TIMED).intParam("duration_min", 0);
        // Waits 20 s, the window within which the running guard must pick up the edit.
        idle(20);
        command(new Intent().putExtra("force_lock", true));
        waitFor(() -> page().contains("7 + 8 = ?"));
        // min*60-2 seconds here plus the 2 below equals exactly the timed duration.
        bridge("exitToVideo"); idle(min * 60 - 2);                           // 答完但定时未到：仍锁定
        assertTrue(QuizService.isQuizOverlayVisible());
        idle(2);
        assertFalse(QuizService.isQuizOverlayVisible());
    }

    // ===== 手机签名推送的题库模式 both 决定下次锁定的题源 =====

    @Test public void pushedBankModeBothMergesCustomAndGenerated() throws Exception {
        // Trusts key k so the signed push below is accepted.
        LanSyncTest.trust(app, "k");
        LanSyncService.start(app, () -> {});
        String reply = LanSyncTest.signed("k", "{\"type\":\"gx_sync_v1\",\"bank_mode\":\"both\",\"bank\":{\"questions\":"
                + "[{\"text\":\"小明有3个苹果，吃掉1个还剩几个？\",\"options\":[\"1\",\"2\",\"3\"],\"answer_index\":1,\"topic\":\"数学\"}]}}");
        assertTrue(reply, reply.startsWith("{\"ok\":true,\"received\":1"));
        // Three questions are wanted and one custom question is synced, so the two stub questions
        // must fill the rest.
        start(cfg().putExtra("question_count", 3).putExtra("force_lock", true)); // both：自定义优先 + 自动生成补足
        waitFor(() -> page().contains("小明有3个苹果") && page().contains("7 + 8 = ?") && page().contains("6 × 7 = ?"));
    }

    // ===== 题库模式 custom（本机已同步 / 服务端）=====

    @Test public void customBankModePicksSyncedOrServerCustom() throws Exception {
        // Stored before start, so the service reads the custom subject on its first lock.
        app.getSharedPreferences(Config.PREFS, Context.MODE_PRIVATE).edit().putInt("subject", Config.SUBJECT_CUSTOM).commit();
        start(cfg().putExtra("force_lock", true));                            // custom、本机无题库 → 服务端自定义题
        waitFor(() -> page().contains("一年有几个季节？"));
        // Ends this lock so the next force_lock builds a fresh batch.
        command(new Intent().putExtra("force_unlock", true));

        // A bank file in the app's files dir makes custom mode use only the local questions.
        Files.write(new File(app.getFilesDir(), LanSyncCore.BANK_FILE).toPath(), ("{\"questions\":[{\"text\":\"小明有3个苹果，吃掉1个还剩几个？\","
                + "\"options\":[\"1\",\"2\",\"3\"],\"answer_index\":1,\"topic\":\"数学\"}]}").getBytes(StandardCharsets.UTF_8));
        command(new Intent().putExtra("force_lock", true));                   // custom、本机已同步 → 只用本机题
        waitFor(() -> page().contains("小明有3个苹果"));
        assertFalse(page().contains("一年有几个季节？"));
    }
}
