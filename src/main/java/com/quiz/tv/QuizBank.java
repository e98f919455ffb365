/*
 * Supplies the built-in questions. generate makes one batch for a subject, stage, grade level and
 * difficulty: 数学 is arithmetic made on the spot, whose operations and number sizes follow the
 * level and widen with difficulty; 语文, 英语, 科学 and 脑筋急转弯 are drawn from the small bank in
 * assets/bank.json for the stage; the custom subject 6 yields nothing, since CustomBank serves it.
 * The seed drives every draw and the order of the options. toJson writes a batch in the JSON shape
 * the quiz pages read, and localJson is QuizService's offline fallback.
 */
package com.quiz.tv;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** 本地题库：数学按年级与难度现场出题，其余学科从内置小题库按种子抽题。 */
public class QuizBank {
    private QuizBank() { }

    private static final String TAG = "QuizGuard";
    /** 内置题库：{学科:{学段:[[题面, 正确答案, 干扰项…], …]}}，出题时选项按种子打乱。 */
    private static final String BANK_ASSET = "bank.json";
    /** 数学题型，下标即 math 里的运算编号。 */
    private static final String[] OPS = {"加法", "减法", "乘法", "除法", "混合运算"};

    /** 一道题：题面、考点、选项与正确选项下标。 */
    public static class Q {
        public String text, topic;
        public String[] options;
        public int answerIndex;
    }

    public static String subjectLabel(int subject) { return label(Config.SUBJECT_LABELS, subject); }
    public static String stageLabel(int stage) { return label(Config.STAGE_LABELS, stage); }
    public static String levelLabel(int level) { return label(Config.LEVEL_LABELS, level); }

    /** 编号从 1 开始，越界返回空串。 */
    private static String label(String[] a, int code) {
        return (code >= 1 && code <= a.length) ? a[code - 1] : "";
    }

    /**
     * 出一批题（最多 count 道，题面不重复）：学科 2 现场生成算术题，1/3/4/5 从内置题库按学段抽题，
     * 6（自定义）返回空批。读题库失败时记日志，返回已出的题。
     */
    public static Q[] generate(int subject, int stage, int level, int count, int difficulty, long seed) {
        Random r = new Random(seed);
        List<Q> out = new ArrayList<Q>();
        Set<String> seen = new HashSet<String>();
        if (subject == 2) {
            int d = Math.max(1, Math.min(5, difficulty));
            // 年级档：0 幼儿园，1-6 小学一至六年级，7-9 初中，10-12 高中
            int g = level >= 22 ? 10 + (level - 22) / 2 : level >= 19 ? 0
                    : level >= 13 ? 7 + (level - 13) / 2 : Math.max(1, (level + 1) / 2);
            // Small ranges hold fewer distinct sums than count, so the tries are bounded.
            for (int tries = 0; out.size() < count && tries < count * 30; tries++) {
                Q q = math(r, g, d);
                if (seen.add(q.text)) out.add(q);
            }
        } else if (subject != Config.SUBJECT_CUSTOM) {
            try {
                List<Object> pool = new ArrayList<Object>(MiniJson.asList(MiniJson.asMap(
                        MiniJson.asMap(MiniJson.parse(readAsset())).get("" + subject)).get("" + stage)));
                Collections.shuffle(pool, r);
                for (int i = 0; i < pool.size() && out.size() < count; i++) {
                    List<Object> a = MiniJson.asList(pool.get(i));
                    String text = MiniJson.asString(a.get(0), "");
                    if (!seen.add(text)) continue;
                    List<String> opts = new ArrayList<String>();
                    for (int j = 1; j < a.size(); j++) opts.add(MiniJson.asString(a.get(j), ""));
                    out.add(make(r, text, subjectLabel(subject), opts));
                }
            } catch (Throwable t) {
                Log.w(TAG, "读内置题库失败: " + t);
            }
        }
        return out.toArray(new Q[0]);
    }

    /**
     * 一道算术题。g 为年级档、d 为难度 1-5：幼儿园 10 以内加（难度 3 起有减），一年级 20 以内、
     * 二年级 100 以内加减，三四年级加减乘除（表内乘、两位数乘一位数），五六年级更大的数，
     * 初中起带负数并有混合运算，高中数更大。
     */
    private static Q math(Random r, int g, int d) {
        boolean neg = g >= 7;
        int n = g == 0 ? 5 + d : g == 1 ? 10 + 2 * d : g == 2 ? 20 * d : g <= 4 ? 200 * d
                : g <= 6 ? 2000 * d : g <= 9 ? 10 * d + 10 : 20 * d + 30;   // 加减的数值范围
        int m = g <= 3 ? 5 + d : g <= 6 ? 10 * d + 9 : g <= 9 ? 3 * d + 6 : 5 * d + 10; // 乘除的因数
        int k = g <= 4 ? 9 : m;                                            // 第二个因数
        int op = r.nextInt(g == 0 ? (d >= 3 ? 2 : 1) : g <= 2 ? 2 : g <= 6 ? 4 : 5);
        int a, b, c, ans;
        String text;
        switch (op) {
            case 0:
                a = neg ? rnd(r, -n, n) : rnd(r, 1, n - 1);
                b = neg ? rnd(r, -n, n) : rnd(r, 1, n - a);
                ans = a + b; text = f(a) + " + " + f(b); break;
            case 1:
                a = neg ? rnd(r, -n, n) : rnd(r, 2, n);
                b = neg ? rnd(r, -n, n) : rnd(r, 1, a);
                ans = a - b; text = f(a) + " - " + f(b); break;
            case 2:
                a = sg(r, neg) * rnd(r, 2, m); b = sg(r, neg) * rnd(r, 2, k);
                ans = a * b; text = f(a) + " × " + f(b); break;
            case 3:
                b = sg(r, neg) * rnd(r, 2, k); ans = sg(r, neg) * rnd(r, 1, m); a = ans * b;
                text = f(a) + " ÷ " + f(b); break;
            default:
                a = rnd(r, -n, n); b = rnd(r, -n, n); c = sg(r, true) * rnd(r, 2, k);
                if (r.nextBoolean()) { ans = a + b * c; text = f(a) + " + " + f(b) + " × " + f(c); }
                else { ans = (a - b) * c; text = "(" + f(a) + " - " + f(b) + ") × " + f(c); }
        }
        // 干扰项取答案附近的不同整数；没有负数的年级不出负数选项
        Set<String> opts = new LinkedHashSet<String>();
        opts.add("" + ans);
        int spread = Math.max(5, Math.abs(ans) / 10);
        while (opts.size() < 4) {
            int x = ans + (r.nextBoolean() ? 1 : -1) * rnd(r, 1, spread);
            if (neg || x >= 0) opts.add("" + x);
        }
        return make(r, text + " = ?", OPS[op], new ArrayList<String>(opts));
    }

    /** opts 第一项为正确答案；按种子打乱后记下它的位置。 */
    private static Q make(Random r, String text, String topic, List<String> opts) {
        String right = opts.get(0);
        Collections.shuffle(opts, r);
        Q q = new Q();
        q.text = text;
        q.topic = topic;
        q.options = opts.toArray(new String[0]);
        q.answerIndex = opts.indexOf(right);
        return q;
    }

    private static int rnd(Random r, int lo, int hi) { return lo + r.nextInt(hi - lo + 1); }

    private static int sg(Random r, boolean neg) { return neg && r.nextBoolean() ? -1 : 1; }

    /** 负数加括号。 */
    private static String f(int x) { return x < 0 ? "(" + x + ")" : "" + x; }

    private static String readAsset() throws Exception {
        InputStream in = AppCtx.get().getAssets().open(BANK_ASSET);
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
            return bo.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** 一批题 → JSON 数组 [{text, topic, options, answer_index}]，供答题页读取。 */
    public static String toJson(Q[] qs) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < qs.length; i++) {
            Q q = qs[i];
            sb.append(i > 0 ? ",{" : "{").append("\"text\":\"").append(MiniJson.escape(q.text))
              .append("\",\"topic\":\"").append(MiniJson.escape(q.topic)).append("\",\"options\":[");
            for (int j = 0; j < q.options.length; j++) {
                sb.append(j > 0 ? ",\"" : "\"").append(MiniJson.escape(q.options[j])).append('"');
            }
            sb.append("],\"answer_index\":").append(q.answerIndex).append('}');
        }
        return sb.append(']').toString();
    }

    /** 本地出题的 JSON（种子取当前时间），服务端取不到题时用。 */
    public static String localJson(int subject, int stage, int level, int count, int difficulty) {
        return toJson(generate(subject, stage, level, count, difficulty, System.nanoTime()));
    }
}
