/*
 * The guard's local fallback: with the server on a closed local port, a forced lock fills
 * the quiz overlay (QuizPage) with a batch from QuizBank.localJson.
 */
package com.quiz.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class GuardFallbackTest {
    /**
     * QuizService starts LanSyncService, so it is stopped after the test to release its listening
     * port for later tests.
     */
    @After public void stop() { LanSyncService.stop(); }

    /** The batch QuizPage embeds as JSON.parse("…"). */
    private static JSONArray overlayBatch(ShadowWindowManagerImpl wm) throws Exception {
        // If no overlay has been added yet, an empty batch is returned and the polling loop keeps
        // waiting.
        if (wm.getViews().isEmpty()) return new JSONArray();
        String html = shadowOf(PracticeActivityTest.find(wm.getViews().get(0))).getLastLoadDataWithBaseURL().data;
        // 21 is the length of "var BATCH=JSON.parse(". The argument is a JSON string literal, so
        // JSONTokener unquotes it to the array text, which is then parsed a second time.
        int i = html.indexOf("var BATCH=JSON.parse(") + 21;
        return new JSONArray((String) new JSONTokener(html.substring(i, html.indexOf(");\n", i))).nextValue());
    }

    @Test public void forcedLockWithServerDownShowsLocalBatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Config c = new Config();
        // Nothing listens on port 9 of the loopback address, so the server request fails and the
        // guard has to use the local bank.
        c.server = "http://127.0.0.1:9";
        c.questionCount = 4;
        c.save(app);
        // Overlay permission is granted so the service can add its quiz window at all.
        ShadowSettings.setCanDrawOverlays(true);
        QuizService s = Robolectric.buildService(QuizService.class,
                new Intent(app, QuizService.class).putExtra("force_lock", true)).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl wm = Shadow.extract(s.getSystemService(Context.WINDOW_SERVICE));
        JSONArray b = new JSONArray();
        // The batch arrives only after work on other threads, so this polls up to 100 times, about
        // 10 s: each pass runs the main looper's queued tasks, reads the overlay and sleeps 100 ms
        // if it is still empty.
        for (int i = 0; i < 100 && b.length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            b = overlayBatch(wm);
            if (b.length() == 0) Thread.sleep(100);
        }
        // The batch size follows the saved questionCount of 4.
        assertEquals(4, b.length());
        List<String> topics = Arrays.asList("加法", "减法", "乘法", "除法", "混合运算");
        for (int i = 0; i < b.length(); i++) {
            JSONObject q = b.getJSONObject(i);
            // Each question must have one of the five arithmetic topics and text ending " = ?". It
            // must also have four options and an answer index from 0 to 3.
            assertTrue(q.toString(), topics.contains(q.getString("topic")) && q.getString("text").endsWith(" = ?"));
            assertEquals(4, q.getJSONArray("options").length());
            assertTrue(q.getInt("answer_index") >= 0 && q.getInt("answer_index") < 4);
        }
    }
}
