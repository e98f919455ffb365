/*
 * Supplies user-made quiz questions as maps. load returns the bank already synced to this device,
 * and toMap checks one JSON question and converts it into the same map shape. Any failure in load
 * yields an empty list, so callers can show EMPTY_TIP instead of failing.
 */
package com.quiz.tv;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自定义练习题库读取。
 */
public class CustomBank {
    private CustomBank() { }

    private static final String TAG = "QuizGuard";
    private static final String PHONE_BANK = "gx_bank.json";     // 手机端题库
    private static final String TV_BANK = "custom_bank.json";    // 电视端题库

    /** 空结果固定提示语。 */
    public static final String EMPTY_TIP = "暂无自定义错题，请先在手机端录入并同步到电视";

    /**
     * 电视端：通过 LanSyncService 读取已同步的自定义题库；失败时返回空列表。
     */
    public static List<Map<String, Object>> load(Context ctx) {
        try {
            // The catch takes both exceptions and errors raised while LanSyncService reads the
            // bank, and the caller still gets a non-null list.
            List<Map<String, Object>> tv = LanSyncService.loadCustomBank(ctx);
            Log.i(TAG, "电视已同步自定义题库 " + tv.size() + " 道");
            return tv;
        } catch (Throwable t) {
            Log.w(TAG, "读取自定义题库失败: " + t);
            return new ArrayList<Map<String, Object>>();
        }
    }

    private static List<Map<String, Object>> readPhoneBank(Context ctx) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        JSONObject bank = readJson(new File(ctx.getFilesDir(), PHONE_BANK));
        if (bank == null) return out;
        JSONArray arr = bank.optJSONArray("questions");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject q = arr.optJSONObject(i);
            if (q == null) continue;
            Map<String, Object> m = toMap(q);
            if (m != null) out.add(m);
        }
        return out;
    }

    /** 把 JSON 题目转为 Map 格式；非法则返回 null。 */
    public static Map<String, Object> toMap(JSONObject q) {
        if (q == null) return null;
        String text = q.optString("text", "");
        JSONArray optsJson = q.optJSONArray("options");
        int answerIndex = q.optInt("answer_index", -1);
        if (text.length() == 0 || optsJson == null || optsJson.length() < 2
                || answerIndex < 0 || answerIndex >= optsJson.length()) {
            return null;
        }
        List<String> opts = new ArrayList<String>();
        // Options are copied in their original order, so answer_index still points at the right
        // one.
        for (int j = 0; j < optsJson.length(); j++) opts.add(optsJson.optString(j, ""));
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("text", text);
        m.put("options", opts);
        m.put("answer_index", answerIndex);
        String topic = q.optString("topic", "");
        // The topic falls back to the subject key and then to a fixed label, so every map has a
        // non-empty topic.
        if (topic == null || topic.length() == 0) topic = q.optString("subject", "");
        m.put("topic", (topic == null || topic.length() == 0) ? "自定义错题" : topic);
        // grade is the numeric level as a string, "0" when absent, while subject and stage stay
        // ints that default to 0.
        m.put("grade", String.valueOf(q.optInt("level", 0)));
        m.put("source", "custom");
        m.put("subject", q.optInt("subject", 0));
        m.put("stage", q.optInt("stage", 0));
        return m;
    }

    private static JSONObject readJson(File f) {
        if (f == null || !f.exists()) return null;
        try {
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            byte[] buf = new byte[(int) raf.length()];
            raf.readFully(buf);
            raf.close();
            return new JSONObject(new String(buf, Charset.forName("UTF-8")));
        } catch (Throwable t) {
            Log.w(TAG, "读取题库文件失败 " + f.getName() + ": " + t);
            return null;
        }
    }
}
