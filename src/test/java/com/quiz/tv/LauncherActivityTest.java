/*
 * Drives LauncherActivity under Robolectric by finding views through their visible text and
 * clicking them. It then checks what the taps stored in Config, TaskStore and ParentPassword,
 * which activities they started, and whether ad views are present. The static helpers are shared
 * with the other screen tests. Each test first runs freshAds so the ad singleton made for an
 * earlier test's application is not reused, and launch clears recorded started activities so
 * getNextStartedActivity returns only what a tap starts.
 */
package com.quiz.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quiz.tv.ad.AdBanner;
import com.quiz.tv.ad.AdManager;
import com.quiz.tv.ad.AdSplash;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen, its three tabs and the ads switch. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void freshAdsBefore() throws Exception { freshAds(); }

    /** AdManager is a process singleton: drop the one an earlier test's application made. */
    static void freshAds() throws Exception {
        // Resets the private static sInstance field to null by reflection.
        Field f = AdManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private Activity launch() {
        Activity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Drops activities started during launch, so a later getNextStartedActivity returns only
        // one started by the test's own taps.
        shadowOf(app).clearNextStartedActivities();
        return a;
    }

    // ---- shared view helpers (also used by the other screen tests) ----
    static View root(Activity a) { return a.getWindow().getDecorView(); }

    static TextView find(View v, String text) { return find(v, text, false); }

    /**
     * Depth-first search for the first visible TextView whose text contains the string. A view
     * that is not VISIBLE hides its whole subtree. Matching is by substring, so "解锁" also matches
     * "时间解锁" if that comes first in tree order. With clickable set, non-clickable matches are
     * skipped.
     */
    static TextView find(View v, String text, boolean clickable) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)
                && (!clickable || v.isClickable())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text, clickable);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * performClick returns true only if a click listener handled the tap, so a dead button fails
     * here too.
     */
    static void click(View root, String text) {
        TextView t = find(root, text, true);
        assertNotNull("no view: " + text, t);
        assertTrue(t.performClick());
    }

    /** Presses + on the stepper labelled label. */
    static void plus(View root, String label) {
        // The label's parent holds that stepper's + button, so searching only that box avoids
        // pressing another stepper's +.
        View box = (View) find(root, label).getParent();
        click(box, "+");
    }

    /**
     * Unlike find, this ignores visibility and returns the first view of the class in depth-first
     * order.
     */
    static <T extends View> T first(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    /** Types into the latest dialog's field and presses its positive button. */
    static void enter(AlertDialog d, String s) {
        // Idling afterwards runs the dialog's posted work, such as toasts and dismissal, before
        // the test checks them.
        first(d.getWindow().getDecorView(), EditText.class).setText(s);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void tabsSwitchBoardsAndStatusLineFollowsService() {
        // commit writes synchronously, so the launched screen and statusLine see a locked guard
        // with 2 questions left.
        app.getSharedPreferences("gx_guard_state", Context.MODE_PRIVATE).edit().putLong("updated_at", 1L)
                .putBoolean("locked", true).putInt("quiz_left", 2).commit();
        Activity a = launch();
        String status = QuizService.statusLine(app);
        assertTrue(status.contains("已锁定"));
        assertNotNull(find(root(a), "观学宝 · 电视端 · v"));
        assertNotNull(find(root(a), "本机答题参数"));
        // The status line is filled only after the main looper runs for 2 s, so it is set by
        // delayed work rather than in onCreate.
        assertNull(find(root(a), status));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(find(root(a), status));

        // Each tab shows its own board and hides the others.
        click(root(a), "说明");
        assertNotNull(find(root(a), "关于观学宝"));
        assertNull(find(root(a), "本机答题参数"));
        click(root(a), "答题参数");
        assertNotNull(find(root(a), "直接答题"));
        assertNull(find(root(a), "关于观学宝"));
    }

    @Test public void unlockTabAsksParentPasswordThenSavesEdits() {
        // With a parent password set, the unlock tab opens a password dialog before its board.
        ParentPassword.set(app, "1234");
        Activity a = launch();
        click(root(a), "解锁");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertNull(find(root(a), "本机答题参数"));

        // An empty entry and a wrong one each give a toast and leave the dialog open with the
        // board hidden.
        enter(d, "");
        assertEquals("请输入家长密码", ShadowToast.getTextOfLatestToast());
        enter(d, "9999");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertNull(find(root(a), "组合方式"));

        enter(d, "1234");
        assertFalse(d.isShowing());
        assertNotNull(find(root(a), "任务清单"));
        // The default quiz task asks 5 questions and needs 3 right.
        assertNotNull(find(root(a), "答题解锁 · 5 题答对 3 题"));

        // + raises the count from 5 to 6, and the value is saved both as the quiz task's
        // question_count and as Config.questionCount.
        plus(root(a), "每次题量");
        assertNotNull(find(root(a), "答题解锁 · 6 题答对 3 题"));
        assertEquals(6, TaskStore.load(app).find(TaskType.QUIZ).intParam("question_count", 0));
        assertEquals(6, Config.load(app).questionCount);

        // Turning the timed unlock on beside the quiz keeps both and offers the combination modes.
        click(root(a), "时间解锁");
        assertTrue(TaskStore.load(app).find(TaskType.QUIZ).enabled);
        assertTrue(TaskStore.load(app).find(TaskType.TIMED).enabled);
        // With two tasks enabled, the combination button sets the task set's mode.
        click(root(a), "全部完成");
        assertEquals(TaskSet.MODE_ALL, TaskStore.load(app).mode);
    }

    @Test public void paramTabSavesLocalParamsAndStartsPractice() {
        Activity a = launch();
        // The difficulty stepper writes the local config, and its label shows the new value
        // followed by " 档".
        int diff = Config.loadLocal(app).difficulty;
        plus(root(a), "难度系数");
        assertEquals(diff + 1, Config.loadLocal(app).difficulty);
        assertNotNull(find(root(a), (diff + 1) + " 档"));

        click(root(a), "直接答题");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(PracticeActivity.class.getName(), i.getComponent().getClassName());
    }

    @Test public void infoTabOpensEachSettingsSection() {
        Activity a = launch();
        click(root(a), "说明");
        // Each row gives the entry text, the gx_section extra it must send, and a text
        // SettingsActivity must show for that section.
        String[][] cases = {
                { "家长密码修改", "pwd", "修改家长密码" },
                { "权限与授权", "permission", "悬浮窗权限：未开启" },
                { "关于观学宝", "about", "检查更新" } };
        for (String[] c : cases) {
            click(root(a), c[0]);
            Intent i = shadowOf(app).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(c[1], i.getStringExtra("gx_section"));
            Activity s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
            assertNotNull(c[1], find(root(s), c[2]));
        }
    }

    @Test public void splashAndBannersWithConsentAdsSwitchOffRemovesThem() {
        // Ads appear only once consent is accepted.
        Consent.accept(app);
        ParentPassword.set(app, "1234");
        Activity a = launch();
        assertNotNull(first(root(a), AdSplash.class));
        assertNotNull(first(root(a), AdBanner.class));

        // Below the long unlock board the banner keeps its compact height.
        click(root(a), "解锁");
        enter(ShadowAlertDialog.getLatestAlertDialog(), "1234");
        assertEquals(AdBanner.compactHeight(a), first(root(a), AdBanner.class).getHeight());

        click(root(a), "说明");
        CheckBox ads = (CheckBox) find(root(a), "允许展示广告");
        assertTrue(ads.isChecked());
        // Unchecking the switch turns adsEnabled off; banners are gone from the other tab and from
        // a fresh launch, and no ad text is shown there.
        ads.performClick();
        assertFalse(Config.load(app).adsEnabled);

        click(root(a), "答题参数");
        assertNull(first(root(a), AdBanner.class));
        Activity again = launch();
        assertNull(first(root(again), AdBanner.class));
        assertNull(find(root(again), "广告"));
    }

    /** Title and button icons: one resource keeps each view's own tint (0 = its own colours) and a square. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void iconsOfOneResourceKeepTheirOwnTint() {
        TextView plain = new TextView(app), red = new TextView(app);
        // The plain view's tint of 0 keeps the icon's own colours, and `own` records the pixel
        // they give.
        Design.setIcon(plain, R.drawable.ic_info, true, 0);
        int own = centre(plain);
        Design.setIcon(red, R.drawable.ic_info, true, 0xFFFF0000);
        assertEquals(0xFFFF0000, centre(red));
        // Redrawing plain after red got a red tint still gives its own pixel, so a tint on one
        // view never reaches another view using the same resource.
        Design.setIcon(plain, R.drawable.ic_info, true, 0);
        assertEquals(Integer.toHexString(own), Integer.toHexString(centre(plain)));
        assertEquals(Design.iconSize(app, true), plain.getCompoundDrawables()[0].getBounds().width());
    }

    /**
     * Draws the view's left compound drawable into a 40×40 bitmap and samples the pixel at (13,
     * 13).
     */
    private static int centre(TextView v) {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        v.getCompoundDrawables()[0].draw(new Canvas(b));
        return b.getPixel(13, 13);
    }
}
