/*
 * The practice quiz, run as a user starts it: PracticeActivity with saved local parameters
 * loads a PracticePage whose batch has the asked count; the page's bridge calls submitAnswers and
 * nextBatch are made by hand (Robolectric's WebView runs no script).
 */
package com.quiz.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quiz.tv.ad.AdBanner;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PracticeActivityTest {
    /**
     * WebView of the most recently started practice screen; bridge calls go to its script
     * interface.
     */
    private WebView web;

    @Before public void freshAds() throws Exception { LauncherActivityTest.freshAds(); }

    /**
     * Saves the local parameters first because PracticeActivity reads them on creation, then
     * returns the batch embedded in the loaded page.
     */
    private JSONArray start(int subject, int stage, int level, int count) throws Exception {
        Config c = new Config();
        c.subject = subject; c.stage = stage; c.level = level; c.questionCount = count;
        c.saveLocal(RuntimeEnvironment.getApplication());
        PracticeActivity a = Robolectric.buildActivity(PracticeActivity.class).setup().get();
        web = find(a.getWindow().getDecorView());
        return batch(web);
    }

    static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = find(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    private static JSONArray batch(WebView w) throws Exception {
        String html = shadowOf(w).getLastLoadDataWithBaseURL().data;
        // 10 is the length of "var BATCH="; the array text ends just before ";\nvar COUNT=".
        int i = html.indexOf("var BATCH=") + 10;
        return new JSONArray(html.substring(i, html.indexOf(";\nvar COUNT=", i)));
    }

    /**
     * Robolectric's WebView runs no script, so this gets the object registered as
     * AndroidQuizBridge and calls the first public method with the given name by reflection.
     */
    private Object bridge(String name, Object... args) throws Exception {
        Object b = shadowOf(web).getJavascriptInterface("AndroidQuizBridge");
        for (Method m : b.getClass().getMethods()) {
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(b, args); }
        }
        throw new NoSuchMethodException(name);
    }

    @Test public void mathBatchHasAskedCountAndSubmitGradesRightWrongUnanswered() throws Exception {
        JSONArray b = start(2, 2, 9, 7);
        assertEquals(7, b.length());
        int right = b.getJSONObject(0).getInt("answer_index");
        // Adding 1 modulo 4 always picks a different one of four options, for example answer 3
        // gives 0.
        int wrong = (b.getJSONObject(1).getInt("answer_index") + 1) % 4;
        // Only three picks are sent for seven questions; the rest count as unanswered, so the
        // result pads picked with -1 and gives 1 correct of 2 answered.
        bridge("submitAnswers", "[" + right + "," + wrong + ",-1]");
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("{\"total\":7,\"correct\":1,\"answered\":2,"));
        assertTrue(js, js.contains("\"picked\":[" + right + "," + wrong + ",-1,-1,-1,-1,-1],"
                + "\"items\":[true,false,false,false,false,false,false]}"));
    }

    /** 语文/小学 from assets/bank.json (5 questions), 4 a batch: the per-round limit of 2 holds. */
    @Test public void bankSubjectNextBatchKeepsRepeatLimit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InputStream in = app.getAssets().open("bank.json");
        // bank.json is keyed by subject "1" and then stage "2"; each entry is an array of question
        // text followed by the right option's text.
        JSONArray bank = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                .getJSONObject("1").getJSONArray("2");
        in.close();
        Map<String, String> rightOf = new HashMap<String, String>();
        for (int i = 0; i < bank.length(); i++) rightOf.put(bank.getJSONArray(i).getString(0), bank.getJSONArray(i).getString(1));

        JSONArray b = start(1, 2, 1, 4);
        assertEquals(4, b.length());
        Map<String, Integer> shown = new HashMap<String, Integer>();
        // Seven rounds of 4 from a 5-question bank force repeats, so the per-question limit of 2
        // must come into play.
        for (int round = 0; round < 7; round++) {
            Set<String> inBatch = new HashSet<String>();
            Set<Integer> before = new HashSet<Integer>();
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < b.length(); i++) {
                JSONObject q = b.getJSONObject(i);
                String t = q.getString("text");
                // The option at answer_index must be the bank's right answer for that text.
                assertEquals(t, rightOf.get(t), q.getJSONArray("options").getString(q.getInt("answer_index")));
                assertTrue("repeated in batch: " + t, inBatch.add(t));
                Integer n = shown.get(t);
                // before gathers how often each question had already been shown when this batch
                // was drawn.
                before.add(n == null ? 0 : n);
                shown.put(t, n == null ? 1 : n + 1);
                all.append(i > 0 ? "," : "").append(q.getInt("answer_index"));
            }
            // Either only the least-shown questions under the cap, or (all capped) the batch as drawn.
            boolean capped = true;
            for (int n : before) capped &= n >= 2;
            assertTrue("batch " + round + " mixes " + before, b.length() > 0 && (capped || before.size() == 1));
            // Grading follows the batch the page holds now.
            bridge("submitAnswers", "[" + all + "]");
            // Answering every question with its answer_index must grade all of them right.
            assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"correct\":" + b.length() + ","));
            // nextBatch returns the next batch as a JSON string, which the next round checks.
            b = new JSONArray((String) bridge("nextBatch"));
        }
    }

    @Test public void customSubjectWithEmptyBankShowsTip() throws Exception {
        // With no synced bank file, the custom subject gives an empty batch and shows
        // CustomBank.EMPTY_TIP as a toast.
        assertEquals(0, start(Config.SUBJECT_CUSTOM, 2, 9, 5).length());
        assertEquals(CustomBank.EMPTY_TIP, ShadowToast.getTextOfLatestToast());
    }

    /** A synced bank of 8, 5 a batch: the next batch asks the 3 not yet asked. */
    @Test public void customSubjectNextBatchReachesLaterEntries() throws Exception {
        StringBuilder qs = new StringBuilder();
        // Eight two-option questions are written straight to the synced bank file, the same file
        // name LanSyncCore uses.
        for (int i = 1; i <= 8; i++) qs.append(i > 1 ? "," : "").append("{\"text\":\"Q" + i + "\",\"options\":[\"a\",\"b\"],\"answer_index\":0}");
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), LanSyncCore.BANK_FILE).toPath(),
                ("{\"questions\":[" + qs + "]}").getBytes(StandardCharsets.UTF_8));
        Set<String> asked = new HashSet<String>();
        JSONArray b = start(Config.SUBJECT_CUSTOM, 2, 9, 5);
        for (int i = 0; i < b.length(); i++) asked.add(b.getJSONObject(i).getString("text"));
        b = new JSONArray((String) bridge("nextBatch"));
        // Every text in the second batch must be new, and reaching 8 means the two batches
        // together asked all eight (5 then 3).
        for (int i = 0; i < b.length(); i++) assertTrue(b.toString(), asked.add(b.getJSONObject(i).getString("text")));
        assertEquals(8, asked.size());
    }

    /** Remote layout with ads: the result banner over the page closes and gives its room back. */
    @Test public void resultBannerClosesOnRemote() throws Exception {
        // Consent is accepted so the result banner is shown.
        Consent.accept(RuntimeEnvironment.getApplication());
        start(2, 2, 9, 3);
        bridge("submitAnswers", "[0,0,0]");
        // Calling the evaluateJavascript callback stands in for the page reporting it has made
        // room, after which the banner is added.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);   // the page made room
        AdBanner banner = LauncherActivityTest.first(web.getRootView(), AdBanner.class);
        LauncherActivityTest.click(banner, "✕ 关闭广告");
        assertNull(banner.getParent());
        // Closing the banner detaches it and tells the page to reserve no space.
        assertEquals("adReserve(0)", shadowOf(web).getLastEvaluatedJavascript());
    }
}
