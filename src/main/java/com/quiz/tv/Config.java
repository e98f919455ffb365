/*
 * Holds one device's quiz settings: subject, school stage, grade level, difficulty, interval,
 * question and pass counts, ads flag and server base address. It stores them in two
 * SharedPreferences files and pushes them to a server over HTTP. load and save use the full global
 * file, while loadLocal and saveLocal keep only the six quiz-content fields in a separate file
 * that falls back to the global values until it is first saved. Every load and save runs clamp, so
 * callers always see in-range values whose level belongs to their stage. probeServer picks a base
 * address that responds, and syncToServer posts toJson to the configured server in the background.
 */
package com.quiz.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** 配置持久化 + 局域网服务器查找。 */
public class Config {

    /**
     * Both file names are read and written by this class: PREFS holds every setting, PREFS_LOCAL
     * only subject, stage, level, difficulty, question count and pass count.
     */
    public static final String PREFS = "cfg";
    public static final String PREFS_LOCAL = "cfg_local";

    // 候选服务器
    public static final String[] SERVER_CANDIDATES = {
            "http://192.168.1.7:8088",
            "http://172.31.107.142:8088",
            "http://192.168.1.5:8088",
    };

    /**
     * Position i holds the label for level code i+1, so levelLabel indexes with level - 1; codes
     * 1-12 are primary, 13-18 junior high, 19-21 kindergarten and 22-27 senior high, matching
     * STAGE_LEVELS.
     */
    public static final String[] LEVEL_LABELS = {
            "一年级上册", "一年级下册", "二年级上册", "二年级下册",
            "三年级上册", "三年级下册", "四年级上册", "四年级下册",
            "五年级上册", "五年级下册", "六年级上册", "六年级下册",
            "初一上册", "初一下册", "初二上册", "初二下册", "初三上册", "初三下册",
            "幼儿园小班", "幼儿园中班", "幼儿园大班",
            "高一上册", "高一下册", "高二上册", "高二下册", "高三上册", "高三下册",
    };

    /**
     * Subject codes are 1-based, so code 6 is the last entry of SUBJECT_LABELS.
     */
    public static final int SUBJECT_CUSTOM = 6;
    public static final String[] SUBJECT_LABELS = {
            "语文", "数学", "英语", "科学", "脑筋急转弯", "自定义题目"
    };

    public static final String[] STAGE_LABELS = {
            "幼儿园", "小学", "初中", "高中"
    };

    /**
     * Row s lists the level codes that belong to stage s+1; stageOfLevel and levelsOfStage
     * translate between the two, and the first entry of each row is the level clamp falls back to
     * for that stage.
     */
    private static final int[][] STAGE_LEVELS = {
            {19, 20, 21},             // 1 幼儿园：小班/中班/大班
            {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12},  // 2 小学
            {13, 14, 15, 16, 17, 18}, // 3 初中
            {22, 23, 24, 25, 26, 27}, // 4 高中
    };

    /**
     * Linear search over every row: level 20 is found in row 0 and returns stage 1, while a code
     * found in no row, such as 0 or 99, falls back to stage 2.
     */
    public static int stageOfLevel(int level) {
        for (int s = 0; s < STAGE_LEVELS.length; s++) {
            for (int lv : STAGE_LEVELS[s]) if (lv == level) return s + 1;
        }
        return 2;
    }

    public static int[] levelsOfStage(int stage) {
        // An out-of-range stage yields a one-element array holding level 1 instead of throwing.
        if (stage < 1 || stage > STAGE_LEVELS.length) return new int[]{1};
        return STAGE_LEVELS[stage - 1];
    }

    public int subject;        // 1语文 2数学 3英语 4科学 5脑筋急转弯 6自定义题目
    public int stage;          // 1幼儿园 2小学 3初中 4高中
    public int level;          // 见 LEVEL_LABELS
    public int difficulty;     // 1~5
    public int intervalMin;    // 间隔分钟数（0~1440）
    public int questionCount;  // 每次弹出的题数
    public int passRequired;   // 需要答对的题目数才放行

    public int uiMode;         // 固定为 0（自适应）

    public boolean adsEnabled; // 是否启用广告

    public String server;      // 服务器地址

    /**
     * The defaults are mutually consistent: level 9 lies in stage 2's row, so clamp leaves them
     * unchanged.
     */
    public Config() {
        this.subject = 2;      // 默认数学
        this.stage = 2;        // 默认小学
        this.level = 9;        // 小学五年级上册
        this.difficulty = 3;
        this.intervalMin = 30;
        this.questionCount = 5;
        this.passRequired = 3;
        this.adsEnabled = true;
        this.uiMode = 0;
        this.server = SERVER_CANDIDATES[0];
    }

    /**
     * Only subject 2 uses grade levels, so rangeLabel shows a level for that subject alone.
     */
    public static boolean subjectHasLevels(int subject) {
        return subject == 2;
    }

    public String subjectLabel() {
        int idx = subject - 1;
        // Subject 2 maps to index 1; codes outside 1-6 give an empty string rather than throwing.
        return (idx >= 0 && idx < SUBJECT_LABELS.length) ? SUBJECT_LABELS[idx] : "";
    }

    /**
     * With the defaults this joins subject, stage and level labels with " · ", giving 数学 · 小学 ·
     * 五年级上册; for any other subject the level part is left off.
     */
    public String rangeLabel() {
        StringBuilder sb = new StringBuilder();
        sb.append(subjectLabel()).append(" · ").append(stageLabel());
        if (subjectHasLevels(subject)) {
            sb.append(" · ").append(levelLabel());
        }
        return sb.toString();
    }

    // === 持久化 ===

    public static Config loadLocal(Context ctx) {
        Config c = new Config();
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_LOCAL, Context.MODE_PRIVATE);
        // Whether the local file was ever written is judged by the subject key alone, since
        // saveLocal always writes all six keys together.
        boolean missing = !sp.contains("subject");
        c.subject = sp.getInt("subject", c.subject);
        c.stage = sp.getInt("stage", c.stage);
        c.level = sp.getInt("level", c.level);
        c.difficulty = sp.getInt("difficulty", c.difficulty);
        c.questionCount = sp.getInt("question_count", c.questionCount);
        c.passRequired = sp.getInt("pass_required", c.passRequired);
        // On first use the six values just read are replaced by the global settings; intervalMin,
        // adsEnabled and server stay at the constructor defaults because the local file never
        // stores them.
        if (missing) {
            // 本地尚无配置时沿用全局配置
            Config g = load(ctx);
            c.subject = g.subject;
            c.stage = g.stage;
            c.level = g.level;
            c.difficulty = g.difficulty;
            c.questionCount = g.questionCount;
            c.passRequired = g.passRequired;
        }
        c.clamp();
        return c;
    }

    public void saveLocal(Context ctx) {
        // Clamping before writing means the stored values are already valid and this object's
        // fields are corrected as well.
        clamp();
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_LOCAL, Context.MODE_PRIVATE);
        sp.edit()
            .putInt("subject", subject)
            .putInt("stage", stage)
            .putInt("level", level)
            .putInt("difficulty", difficulty)
            .putInt("question_count", questionCount)
            .putInt("pass_required", passRequired)
            .apply();
    }

    public static Config load(Context ctx) {
        Config c = new Config();
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        c.subject = sp.getInt("subject", c.subject);
        c.stage = sp.getInt("stage", c.stage);
        c.level = sp.getInt("level", c.level);
        c.difficulty = sp.getInt("difficulty", c.difficulty);
        c.intervalMin = sp.getInt("interval_min", c.intervalMin);
        c.questionCount = sp.getInt("question_count", c.questionCount);
        c.passRequired = sp.getInt("pass_required", c.passRequired);
        c.adsEnabled = sp.getBoolean("ads_enabled", c.adsEnabled);
        // Any stored ui_mode is ignored; the field is always forced to 0 on load.
        c.uiMode = 0; // 界面模式：固定自适应，锁死不可改
        c.server = sp.getString("server", c.server);
        // Clamping also repairs a stored level that does not belong to the stored stage.
        c.clamp();
        return c;
    }

    public void save(Context ctx) {
        clamp();
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("subject", subject)
            .putInt("stage", stage)
            .putInt("level", level)
            .putInt("difficulty", difficulty)
            .putInt("interval_min", intervalMin)
            .putInt("question_count", questionCount)
            .putInt("pass_required", passRequired)
            .putBoolean("ads_enabled", adsEnabled)
            .putInt("ui_mode", uiMode)
            .putString("server", server)
            .apply();
    }

    /**
     * Order matters: level is first bounded to 1-27 and then replaced by the stage's first level
     * if it belongs to another stage, and passRequired is bounded after questionCount so it never
     * exceeds it. Example: stage 3 with level 9 gives stageOfLevel 2, so level becomes 13;
     * passRequired 8 with questionCount 5 becomes 5.
     */
    public void clamp() {
        subject = Math.max(1, Math.min(6, subject));
        stage = Math.max(1, Math.min(STAGE_LABELS.length, stage));
        level = Math.max(1, Math.min(LEVEL_LABELS.length, level));
        final int needStage = stageOfLevel(level);
        if (needStage != stage) level = levelsOfStage(stage)[0];
        difficulty = Math.max(1, Math.min(5, difficulty));
        // Allows zero up to one full day in minutes.
        intervalMin = Math.max(0, Math.min(24 * 60, intervalMin));
        questionCount = Math.max(1, Math.min(20, questionCount));
        passRequired = Math.max(1, Math.min(questionCount, passRequired));
        uiMode = 0; // 界面模式锁死为自适应，忽略任何外部传入值
    }

    public String levelLabel() {
        // Expects level in 1-27, as clamp guarantees.
        return LEVEL_LABELS[level - 1];
    }

    public String stageLabel() {
        int idx = stage - 1;
        return (idx >= 0 && idx < STAGE_LABELS.length) ? STAGE_LABELS[idx] : "";
    }

    // === 同步到服务器的 payload ===

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("subject", subject);
            o.put("stage", stage);
            o.put("level", level);
            // The level is sent under both the level and grade keys.
            o.put("grade", level);
            o.put("difficulty", difficulty);
            o.put("interval_min", intervalMin);
            o.put("question_count", questionCount);
            o.put("pass_required", passRequired);
            o.put("ads_enabled", adsEnabled);
        } catch (Exception e) {
            Log.w(TAG, "toJson 失败", e);
        }
        return o;
    }

    /** 探测哪个候选服务器可用。 */
    public static String probeServer(Context ctx, String[] candidates) {
        // Candidates are tried in order, and the first that answers GET /api/config with status
        // 200 wins; each attempt can block for up to 1.5 s to connect plus 1.5 s to read, all on
        // the calling thread.
        for (String base : candidates) {
            HttpURLConnection c = null;
            try {
                URL url = new URL(base + "/api/config");
                c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(1500);
                c.setReadTimeout(1500);
                c.setRequestMethod("GET");
                int code = c.getResponseCode();
                c.disconnect();
                // Any other status, or any exception including a malformed URL, moves on to the
                // next candidate; null means none of them answered.
                if (code == 200) {
                    Log.i(TAG, "服务器可用: " + base);
                    return base;
                }
            } catch (Throwable t) {
                Log.i(TAG, "服务器不可用: " + base + " (" + t.getMessage() + ")");
            } finally {
                if (c != null) c.disconnect();
            }
        }
        return null;
    }

    /**
     * The POST runs on a new thread, so the method returns true at once, before the request is
     * made, and the outcome is only logged.
     */
    public boolean syncToServer(Context ctx) {
        final Config self = this;
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection c = null;
                try {
                    // Fields are read when the thread runs, not when syncToServer is called, so
                    // changes made in between are what gets sent.
                    URL url = new URL(self.server + "/api/config");
                    c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("POST");
                    c.setConnectTimeout(3000);
                    c.setReadTimeout(3000);
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    OutputStream os = c.getOutputStream();
                    os.write(self.toJson().toString().getBytes("UTF-8"));
                    os.close();
                    // Reading the response code completes the exchange; its value is not checked,
                    // so a non-200 reply is still logged as synced.
                    c.getResponseCode();
                    c.disconnect();
                    Log.i(TAG, "配置已同步到 " + self.server);
                } catch (Throwable t) {
                    Log.w(TAG, "同步配置失败（本地已生效）: " + t);
                } finally {
                    if (c != null) c.disconnect();
                }
            }
        }).start();
        return true;
    }

    private static final String TAG = "QuizGuard";
}
