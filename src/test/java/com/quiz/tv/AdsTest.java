/*
 * Job 12 (ads) on the home screen: splash and board banner through ReflectAdProvider with the SDK
 * stand-in (stubs/ad-sdk on the test class path), only with consent and the ads switch on.
 */
package com.quiz.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quiz.tv.ad.AdBanner;
import com.quiz.tv.ad.AdManager;
import com.quiz.tv.ad.AdSplash;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Application app;

    @Before public void fresh() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // One AdManager per process: drop the previous test's (it holds that test's Application).
        Field f = AdManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test public void splashAndBannerShowTheSdkAdAndClose() {
        Consent.accept(app);
        View decor = launch();
        assertEquals("dangbei", AdManager.get(app).providerName());
        assertTrue(ShadowLog.getLogsForTag("QuizAd").stream().anyMatch(l -> l.msg.contains("儿童定向=true 个性化=false")));

        AdSplash splash = (AdSplash) find(decor, v -> v instanceof AdSplash);
        assertEquals("广告", ((TextView) splash.content().getChildAt(0)).getText().toString());
        find(splash, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("跳过")).performClick();
        assertNull(splash.getParent());

        AdBanner banner = (AdBanner) find(decor, v -> v instanceof AdBanner);
        assertEquals("广告", ((TextView) banner.content().getChildAt(0)).getText().toString());
        find(banner, v -> v instanceof TextView && "✕ 关闭广告".contentEquals(((TextView) v).getText())).performClick();
        assertNull(banner.getParent());
    }

    /** The SDK answered but nobody skips: AdManager's 8 s fallback ends the splash. */
    @Test public void splashEndsAtTheTimeout() {
        Consent.accept(app);
        View decor = launch();
        AdSplash splash = (AdSplash) find(decor, v -> v instanceof AdSplash);
        assertNotNull(splash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(splash.isFinished());
        assertNull(splash.getParent());
    }

    @Test public void nothingWithoutConsentOrWithTheSwitchOff() {
        View decor = launch();
        assertNull(find(decor, v -> v instanceof AdSplash || v instanceof AdBanner));
        // The parent turns ads off on the 说明 tab, then agrees to the policy.
        find(decor, v -> v instanceof TextView && "说明".contentEquals(((TextView) v).getText())).performClick();
        CheckBox ads = (CheckBox) find(decor, v -> v instanceof CheckBox);
        assertTrue(ads.isChecked());
        ads.performClick();
        Consent.accept(app);

        decor = launch();
        assertNull(find(decor, v -> v instanceof AdSplash || v instanceof AdBanner));
        assertEquals("none", AdManager.get(app).providerName());
    }

    private static View launch() {
        View decor = Robolectric.buildActivity(LauncherActivity.class).setup().get().getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        return decor;
    }

    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }
}
