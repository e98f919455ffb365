/*
 * QuizBank.generate's rules, with fixed seeds: math answers are right and among four options;
 * grade level and difficulty change the operations and number sizes; the same seed gives the same
 * batch; no text repeats in a batch; bank subjects keep each entry's right answer.
 */
package com.quiz.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Application handed to AppCtx, and its assets hold bank.json. Every
 * generate call below passes an explicit seed.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizBankTest {
    @Before public void init() { AppCtx.init(RuntimeEnvironment.getApplication()); }

    /**
     * Builds a math batch for one level: subject 2, the stage that Config.stageOfLevel gives for
     * that level, 20 questions and seed 7. Repeated calls with the same level and difficulty
     * therefore get the same batch.
     */
    private static QuizBank.Q[] math(int level, int difficulty) {
        return QuizBank.generate(2, Config.stageOfLevel(level), level, 20, difficulty, 7L);
    }

    /** Evaluates "a op b …" as the texts write it: × ÷, parentheses, negatives as (-n). */
    private static long eval(String s) {
        // One-element array used as a cursor shared by sum, prod and atom, so each recursive call
        // advances the same position.
        int[] p = {0};
        // For example "(-3) × 4 = ?" becomes "(-3)*4" before parsing. The result is then compared
        // with the option at answerIndex.
        return sum(s.replace(" = ?", "").replace(" ", "").replace('×', '*').replace('÷', '/'), p);
    }
    /**
     * Lowest precedence: parses a product, then applies each following + or - left to right, so
     * 10-3-2 gives (10-3)-2 = 5.
     */
    private static long sum(String s, int[] p) {
        long v = prod(s, p);
        while (p[0] < s.length() && (s.charAt(p[0]) == '+' || s.charAt(p[0]) == '-'))
            v = s.charAt(p[0]++) == '+' ? v + prod(s, p) : v - prod(s, p);
        return v;
    }
    /**
     * Middle precedence: joins atoms with * or / left to right. In 2+3*4, sum gets 2, then prod
     * returns 12, giving 14.
     */
    private static long prod(String s, int[] p) {
        long v = atom(s, p);
        while (p[0] < s.length() && (s.charAt(p[0]) == '*' || s.charAt(p[0]) == '/')) {
            char op = s.charAt(p[0]++);
            long w = atom(s, p);
            // A remainder fails the test, so every ÷ question must divide exactly; 7/2 fails
            // because 7 % 2 = 1. A zero divisor throws ArithmeticException instead.
            if (op == '/') assertEquals(s + " divides evenly", 0, v % w);
            v = op == '*' ? v * w : v / w;
        }
        return v;
    }
    private static long atom(String s, int[] p) {
        char c = s.charAt(p[0]);
        // After the inner sum the cursor sits on ')', which the second increment skips without
        // checking it.
        if (c == '(') { p[0]++; long v = sum(s, p); p[0]++; return v; }
        // Unary minus negates the next atom, so (-5) parses as '(', then '-', then 5.
        if (c == '-') { p[0]++; return -atom(s, p); }
        int st = p[0];
        while (p[0] < s.length() && Character.isDigit(s.charAt(p[0]))) p[0]++;
        return Long.parseLong(s.substring(st, p[0]));
    }

    /**
     * \d+ ignores minus signs, so (-15) counts as 15. The result is the largest magnitude in the
     * batch, and 0 for an empty batch.
     */
    private static long maxAbs(QuizBank.Q[] qs) {
        long m = 0;
        for (QuizBank.Q q : qs) {
            Matcher x = Pattern.compile("\\d+").matcher(q.text);
            while (x.find()) m = Math.max(m, Long.parseLong(x.group()));
        }
        return m;
    }

    /**
     * Ends each text with a newline; split("\n") drops the trailing empty string, which leaves
     * exactly one element per question.
     */
    private static String texts(QuizBank.Q[] qs) {
        StringBuilder sb = new StringBuilder();
        for (QuizBank.Q q : qs) sb.append(q.text).append('\n');
        return sb.toString();
    }

    @Test public void mathAnswersAreRightAndAmongFourOptionsForEveryLevelAndDifficulty() {
        for (int level = 1; level <= 27; level++) for (int d = 1; d <= 5; d++) {
            QuizBank.Q[] qs = math(level, d);
            assertTrue(level + "/" + d, qs.length > 0);
            Set<String> seen = new HashSet<String>();
            for (QuizBank.Q q : qs) {
                assertTrue("repeated " + q.text, seen.add(q.text));
                assertEquals(q.text, 4, new HashSet<String>(Arrays.asList(q.options)).size());
                // The two values are compared as strings, so the right option must read exactly as
                // String.valueOf of the long, for example "42".
                assertEquals(q.text, String.valueOf(eval(q.text)), q.options[q.answerIndex]);
                if (level <= 12) for (String o : q.options) assertFalse(q.text + " " + o, o.startsWith("-"));
            }
        }
    }

    @Test public void levelAndDifficultyChangeTheNumbers() {
        String kinder = texts(math(19, 1));
        // Subtraction is looked for as " - " with spaces, so a negative operand written (-n) is
        // not mistaken for it.
        assertFalse(kinder, kinder.contains(" - ") || kinder.contains("×") || kinder.contains("÷"));
        assertTrue(maxAbs(math(19, 1)) <= 6);
        assertTrue(texts(math(19, 5)).contains(" - "));
        assertTrue(maxAbs(math(1, 1)) <= 12);
        assertTrue(maxAbs(math(1, 5)) > 12);
        String g1 = texts(math(1, 3)), g3 = texts(math(5, 3));
        assertFalse(g1, g1.contains("×") || g1.contains("÷") || g1.contains("(-"));
        assertTrue(g3, g3.contains("×") || g3.contains("÷"));
        assertTrue(maxAbs(math(9, 3)) > maxAbs(math(3, 3)));
        assertTrue(texts(math(13, 3)).contains("(-"));
    }

    @Test public void sameSeedSameBatchAndNoRepeatedText() {
        // The same arguments with seed 42 must serialise identically, while seed 43 must not.
        assertEquals(QuizBank.toJson(QuizBank.generate(2, 2, 9, 5, 3, 42L)),
                QuizBank.toJson(QuizBank.generate(2, 2, 9, 5, 3, 42L)));
        assertNotEquals(QuizBank.toJson(QuizBank.generate(2, 2, 9, 5, 3, 42L)),
                QuizBank.toJson(QuizBank.generate(2, 2, 9, 5, 3, 43L)));
        // Subject 4 at stage 3 draws from the bank, and its pick is reproducible by seed as well.
        assertEquals(QuizBank.toJson(QuizBank.generate(4, 3, 13, 3, 3, 42L)),
                QuizBank.toJson(QuizBank.generate(4, 3, 13, 3, 3, 42L)));
        // 幼儿园 1 档 holds only 15 distinct sums: fewer than asked, none repeated.
        QuizBank.Q[] small = QuizBank.generate(2, 1, 19, 30, 1, 1L);
        assertTrue(small.length > 0 && small.length <= 15);
        assertEquals(small.length, new HashSet<String>(Arrays.asList(texts(small).split("\n"))).size());
    }

    @Test public void bankSubjectsKeepTheRightAnswerPerStage() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("bank.json");
        JSONObject bank = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        for (int subject : new int[]{1, 3, 4, 5}) for (int stage = 1; stage <= 4; stage++) {
            // Keys are strings, subject first and then stage. Each pool entry is an array whose
            // first element is the text and whose second is the right answer.
            JSONArray pool = bank.getJSONObject("" + subject).getJSONArray("" + stage);
            // Asks for 10 questions with the stage number as seed. The batch must hold exactly as
            // many questions as the stage's pool.
            QuizBank.Q[] qs = QuizBank.generate(subject, stage, 1, 10, 3, stage);
            assertEquals(subject + "/" + stage, pool.length(), qs.length);
            Set<String> seen = new HashSet<String>();
            for (QuizBank.Q q : qs) {
                assertTrue(seen.add(q.text));
                assertEquals(QuizBank.subjectLabel(subject), q.topic);
                for (int i = 0; i < pool.length(); i++) {
                    JSONArray e = pool.getJSONArray(i);
                    // The pool entry is found by its text, so the batch order need not follow the
                    // pool order.
                    if (e.getString(0).equals(q.text)) assertEquals(e.getString(1), q.options[q.answerIndex]);
                }
            }
        }
        assertEquals(0, QuizBank.generate(Config.SUBJECT_CUSTOM, 2, 9, 5, 3, 1L).length);
    }
}
