/*
 * LAN pairing and signed sync, as a phone does it: LanSyncService is started the way QuizService
 * starts it, and the test talks to it over TCP on 127.0.0.1:8099, one JSON line each way. The
 * pairing request opens PairConfirmActivity from the network thread; the test opens that screen
 * and presses 确认 / 拒绝 on it.
 */
package com.quiz.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanSyncTest {
    /**
     * The phone's 32-hex-character device id, used in the pairing request, the trust entry and
     * every sender field.
     */
    static final String PHONE = "0123456789abcdef0123456789abcdef";
    private Application app;

    /**
     * Setup fails here if the service could not bind its port.
     */
    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LanSyncService.start(app, new LanSyncService.ConfigChangeListener() { public void onConfigChanged() {} });
        assertTrue("端口 8099 未能监听", LanSyncService.isEnabled());
    }

    /**
     * Stopping after each test frees the port for the next setUp.
     */
    @After public void tearDown() { LanSyncService.stop(); }

    @Test public void pairedPhonePushChangesEverything() throws Exception {
        Map<String, Object> r = pair("确认");
        assertEquals(Boolean.TRUE, r.get("ok"));
        String key = (String) r.get("key");
        // The TV's reply carries the pair key and a comparison code built from that key, the TV's
        // device id and the phone id. The key is stored under the phone id.
        assertEquals(PairingCore.sas(key, DeviceStore.deviceId(app), PHONE), r.get("sas"));
        assertEquals(key, DeviceStore.keyOf(app, PHONE));

        // The password field is the parent password encrypted as hex with the pair key;
        // ParentPassword.verify later accepts "2468".
        String reply = push(key, GxCrypto.encryptHex(key, "2468"), false);
        // received is 2 because, of the three pushed questions, "坏题" has one option and is
        // dropped.
        assertTrue(reply, reply.startsWith("{\"ok\":true,\"received\":2"));
        // Runs work posted to the main looper so the stores are updated before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        Config c = Config.load(app);
        assertEquals(20, c.intervalMin);
        assertEquals(4, c.passRequired);
        TaskSet ts = TaskStore.load(app);
        assertEquals(TaskStore.SOURCE_SYNC, TaskStore.source(app));
        // Pushed task mode 1 is expected to read back as MODE_ANY; of the three pushed tasks the
        // walking one is dropped and the timed one keeps duration_min 45.
        assertEquals(TaskSet.MODE_ANY, ts.mode);
        assertNull("步行任务应被丢弃", ts.find(TaskType.WALK));
        assertEquals(45, ts.find(TaskType.TIMED).intParam("duration_min", 0));
        assertEquals(2, LanSyncService.loadCustomBank(app).size());
        assertEquals("7×8=?", LanSyncService.loadCustomBank(app).get(0).get("text"));
        assertTrue(ParentPassword.verify(app, "2468"));
        // The progress entry of type 2, completed with value 30, is stored as done_2 and value_2
        // in the gx_task_progress preferences.
        assertTrue(app.getSharedPreferences("gx_task_progress", Context.MODE_PRIVATE).getBoolean("done_2", false));
        assertEquals(30L, app.getSharedPreferences("gx_task_progress", Context.MODE_PRIVATE).getLong("value_2", 0));
        assertTrue(broadcastSent());
    }

    @Test public void unpairedAndBadSignaturePushesChangeNothing() throws Exception {
        // With no trust entry for PHONE the push is refused as unpaired, and the reject reason
        // names the phone id.
        String reply = push("k", "", false);
        assertTrue(reply, reply.contains("\"error\":\"unpaired\""));
        assertTrue(LanSyncService.lastRejectReason().contains(PHONE));

        trust(app, "right-key");
        // The TV trusts right-key but the text is signed with other-key, so the signature check
        // fails.
        reply = push("right-key", GxCrypto.encryptHex("right-key", "2468"), true);
        assertTrue(reply, reply.contains("\"error\":\"bad_sig\""));
        assertTrue(LanSyncService.lastRejectReason().contains("签名"));

        // Neither rejected push changed anything: interval stays at its default of 30, there is no
        // bank file, password or progress, and no broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, Config.load(app).intervalMin);
        assertEquals(TaskStore.SOURCE_DEFAULT, TaskStore.source(app));
        assertFalse(new File(app.getFilesDir(), LanSyncCore.BANK_FILE).exists());
        assertFalse(ParentPassword.isSet(app));
        assertFalse(app.getSharedPreferences("gx_task_progress", Context.MODE_PRIVATE).contains("done_2"));
        assertFalse(broadcastSent());
    }

    /** A push reaches the screens without a listener, and progress reaches a listener given by a later start. */
    @Test public void pushesRefreshWithoutListenerAndReachALaterOne() throws Exception {
        trust(app, "k");
        // Restarting with a null listener checks that a config push still broadcasts
        // ACTION_CONFIG_CHANGED.
        LanSyncService.stop();
        LanSyncService.start(app, null);
        signed("k", "{\"type\":\"gx_sync_v1\",\"config\":{\"interval_min\":20}}");
        assertTrue(broadcastSent());

        int[] calls = {0};
        // start is called again without a stop, and the listener it passes is the one the later
        // progress-only push reaches, exactly once.
        LanSyncService.start(app, () -> calls[0]++);
        signed("k", "{\"type\":\"gx_sync_v1\",\"progress\":[{\"type\":2,\"completed\":true,\"value\":5}]}");
        assertEquals(1, calls[0]);
    }

    @Test public void rejectedPairingStoresNoTrust() throws Exception {
        Map<String, Object> r = pair("拒绝");
        assertEquals("rejected", r.get("error"));
        assertEquals(0, DeviceStore.trust(app).size());
        assertEquals("", DeviceStore.keyOf(app, PHONE));
    }

    /** 手机发配对请求；电视弹出确认页，按下 answer，返回电视回执 */
    private Map<String, Object> pair(String answer) throws Exception {
        // The pairing request blocks until the TV's answer, so it runs on its own thread while
        // this thread drives the confirmation screen.
        Future<String> f = Executors.newSingleThreadExecutor().submit(new Callable<String>() {
            public String call() throws Exception {
                return send("{\"type\":\"gx_pair_v1\",\"device_id\":\"" + PHONE + "\",\"device_name\":\"家长手机\"}");
            }
        });
        Intent it = null;
        // Polls up to 200 times at 50 ms, about 10 s, for the activity the network thread starts.
        for (int i = 0; i < 200 && it == null; i++) {
            Thread.sleep(50);
            it = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("电视未弹出配对确认页", it);
        assertEquals(PairConfirmActivity.class.getName(), it.getComponent().getClassName());
        // The started intent carries the comparison code as gx_sas, and the built screen must
        // display it.
        View root = Robolectric.buildActivity(PairConfirmActivity.class, it).setup().get().getWindow().getDecorView();
        assertNotNull("确认页应显示比对码", LauncherActivityTest.find(root, it.getStringExtra("gx_sas")));
        LauncherActivityTest.click(root, answer);
        // Idling the main looper lets the click's posted work run, so the network thread can write
        // its reply; the reply is awaited for up to 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return MiniJson.asMap(MiniJson.parse(f.get(10, TimeUnit.SECONDS)));
    }

    /** 像 stubs/phone 一样：gx_sync_v1 文本签名后装入 gx_sync_v2 */
    private String push(String key, String pwdHex, boolean badSig) throws Exception {
        // A gx_sync_v1 text with three questions (one invalid), config, schedule, three tasks, an
        // encrypted password and one progress entry.
        String text = "{\"type\":\"gx_sync_v1\",\"sender\":\"" + PHONE + "\",\"ts\":1,"
                + "\"bank\":{\"updated\":1,\"questions\":[{\"text\":\"7×8=?\",\"options\":[\"54\",\"56\"],\"answer_index\":1},"
                + "{\"text\":\"apple?\",\"options\":[\"香蕉\",\"苹果\"],\"answer_index\":1},{\"text\":\"坏题\",\"options\":[\"1\"],\"answer_index\":0}]},"
                + "\"config\":{\"interval_min\":20,\"pass_required\":4},"
                + "\"schedule\":{\"timed_duration_min\":45,\"timed_enabled\":true},"
                + "\"tasks\":{\"mode\":1,\"tasks\":[{\"type\":1,\"enabled\":true,\"params\":{}},"
                + "{\"type\":2,\"enabled\":true,\"params\":{\"duration_min\":45}},{\"type\":3,\"enabled\":true,\"params\":{\"step_goal\":3000}}]},"
                + "\"password\":\"" + pwdHex + "\",\"progress\":[{\"type\":2,\"completed\":true,\"value\":30}]}";
        // With badSig the text is signed with "other-key", which never matches a stored key in
        // these tests.
        return signed(badSig ? "other-key" : key, text);
    }

    /** The TV trusts PHONE with this pair key, as after a confirmed pairing. */
    static void trust(Context app, String key) {
        // Writes the trust store directly with one entry for PHONE, skipping the pairing dialogue.
        PairingCore.TrustStore t = new PairingCore.TrustStore();
        t.put(new PairingCore.TrustEntry(PHONE, "家长手机", key, 1L));
        DeviceStore.saveTrust(app, t);
    }

    static String signed(String key, String text) throws Exception {
        // The v1 text travels escaped inside a gx_sync_v2 envelope, and sig is the HMAC hex of
        // exactly that text under key, which the receiver checks against the key it trusts for
        // sender.
        return send("{\"type\":\"gx_sync_v2\",\"sender\":\"" + PHONE + "\",\"payload\":\""
                + MiniJson.escape(text) + "\",\"sig\":\"" + GxCrypto.hmacHex(key, text) + "\"}");
    }

    private static String send(String line) throws Exception {
        // One connection per request: one newline-ended line out, one line back. The 15 s read
        // timeout makes a stuck server fail the test instead of hanging it.
        try (Socket s = new Socket("127.0.0.1", LanSyncCore.DEFAULT_PORT)) {
            s.setSoTimeout(15000);
            s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    /**
     * True if any broadcast the application sent had the config-changed action.
     */
    private boolean broadcastSent() {
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (LanSyncService.ACTION_CONFIG_CHANGED.equals(i.getAction())) return true;
        return false;
    }
}
