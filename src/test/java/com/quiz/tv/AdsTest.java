/*
 * Ads on the home screen: splash and board banner through ReflectAdProvider with the SDK
 * stand-in (stubs/ad-sdk on the test class path), only with consent and the ads switch on.
 */
package com.quiz.tv;

import static com.quiz.tv.LauncherActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quiz.tv.ad.AdBanner;
import com.quiz.tv.ad.AdManager;
import com.quiz.tv.ad.AdProvider;
import com.quiz.tv.ad.AdSplash;
import com.quiz.tv.ad.ReflectAdProvider;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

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

    /**
     * Each test begins with freshAds(), statically imported from LauncherActivityTest, before
     * anything launches.
     */
    @Before public void fresh() throws Exception {
        app = RuntimeEnvironment.getApplication();
        freshAds();
    }

    @Test public void splashAndBannerShowTheSdkAdAndClose() {
        // Consent is given before launching, which is the condition for any ad to load.
        Consent.accept(app);
        View decor = launch();
        assertEquals("dangbei", AdManager.get(app).providerName());
        // The QuizAd log must report child-directed targeting on and personalisation off.
        assertTrue(ShadowLog.getLogsForTag("QuizAd").stream().anyMatch(l -> l.msg.contains("儿童定向=true 个性化=false")));

        AdSplash splash = first(decor, AdSplash.class);
        assertEquals("广告", ((TextView) splash.content().getChildAt(0)).getText().toString());
        // Pressing skip must detach the splash from its parent.
        click(splash, "跳过");
        assertNull(splash.getParent());

        AdBanner banner = first(decor, AdBanner.class);
        assertEquals("广告", ((TextView) banner.content().getChildAt(0)).getText().toString());
        click(banner, "✕ 关闭广告");
        assertNull(banner.getParent());
    }

    /** The SDK answered but nobody skips: AdManager's 8 s fallback ends the splash. */
    @Test public void splashEndsAtTheTimeout() {
        Consent.accept(app);
        View decor = launch();
        AdSplash splash = first(decor, AdSplash.class);
        assertNotNull(splash);
        // Moving the paused main-looper clock forward 8 s runs the delayed fallback without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(splash.isFinished());
        assertNull(splash.getParent());
    }

    @Test public void nothingWithoutConsentOrWithTheSwitchOff() {
        // No consent yet, so the first launch must show neither splash nor banner.
        View decor = launch();
        assertNoAds(decor);
        // The parent turns ads off on the 说明 tab, then agrees to the policy.
        click(decor, "说明");
        // The first CheckBox on the 说明 tab is the ads switch; it starts checked and the click
        // turns it off.
        CheckBox ads = first(decor, CheckBox.class);
        assertTrue(ads.isChecked());
        ads.performClick();
        Consent.accept(app);

        // Relaunching with consent but the switch off still shows nothing and selects no provider.
        decor = launch();
        assertNoAds(decor);
        assertEquals("none", AdManager.get(app).providerName());
    }

    /** An SDK of static methods (no public constructor) that keys waiting callbacks in a map and drops each once answered. */
    public static final class StaticSdk {
        /**
         * Static and shared, so the final isEmpty check sees every callback ever left waiting.
         */
        static final Map<Object, String> waiting = new HashMap<Object, String>();
        private StaticSdk() {}
        public static void init(Context c, String appId) {}
        public static void loadBannerAd(Context c, String slot, Callback cb) {
            waiting.put(cb, slot);
            // A false return from the provider's callback is only logged.
            if (!cb.onAdLoaded(new TextView(c))) Log.i("QuizAd", "not shown by " + cb);
            // Removes by calling cb.equals on each key instead of a hash lookup, so the entry goes
            // only if the callback equals itself.
            waiting.keySet().removeIf(cb::equals);
        }
        public static void addAdView(TextView ad, ViewGroup box) { box.addView(ad); }
    }
    public interface Callback { boolean onAdLoaded(Object ad); void onAdFailed(String reason); }

    @Test public void staticSdkShowsItsBanner() {
        ReflectAdProvider.Spec s = new ReflectAdProvider.Spec();
        // The Spec names the class, methods and callback by string; the SDK has no public
        // constructor, so the provider must reach its static methods.
        s.sdkClass = StaticSdk.class.getName(); s.callbackClass = Callback.class.getName();
        s.methodBanner = "loadBannerAd"; s.methodAttach = "addAdView";
        s.callbackOnLoaded = "onAdLoaded"; s.callbackOnFailed = "onAdFailed";
        ReflectAdProvider p = new ReflectAdProvider(s);
        p.init(app);
        FrameLayout box = new FrameLayout(app);
        // A one-element array lets the anonymous callback write the outcome back.
        final String[] result = { null };
        p.loadBanner(app, box, new AdProvider.LoadCallback() {
            public void onLoaded(Object ad) { result[0] = "loaded"; }
            public void onFailed(String reason) { result[0] = reason; }
        });
        assertEquals("loaded", result[0]);
        assertEquals(1, box.getChildCount());
        // Empty only after loadBannerAd has returned and dropped the answered callback.
        assertTrue(StaticSdk.waiting.isEmpty());
    }

    private static View launch() {
        // setup() runs the activity up to resumed; the idle then runs work posted to the main
        // looper.
        View decor = Robolectric.buildActivity(LauncherActivity.class).setup().get().getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        return decor;
    }

    private static void assertNoAds(View decor) {
        // first returns null when no view of that class is in the tree.
        assertNull(first(decor, AdSplash.class));
        assertNull(first(decor, AdBanner.class));
    }
}
