/*
 * Runs ConsentActivity under Robolectric and checks both answers. Agreeing records consent, queues
 * QuizService, opens SettingsActivity and finishes. Disagreeing finishes with no consent, service
 * or activity. The full policy opens in an AlertDialog. The find, click and root helpers come from
 * LauncherActivityTest.
 */
package com.quiz.tv;

import static com.quiz.tv.LauncherActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** First start and consent. */
@RunWith(RobolectricTestRunner.class)
public class ConsentActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void agreeStoresConsentStartsGuardAndOpensSettings() {
        Activity a = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        assertNotNull(find(root(a), app.getString(R.string.consent_title)));
        click(root(a), app.getString(R.string.consent_agree));
        assertTrue(Consent.isAccepted(app));
        // Robolectric only records the start request here; the service does not run.
        assertEquals(QuizService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test public void fullPolicyOpensInDialogAndDisagreeCloses() {
        Activity a = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        click(root(a), "查看完整《隐私政策与广告说明》");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        String policy = app.getString(R.string.privacy_policy);
        // Looks for at most the first 20 characters of the policy text inside the dialog.
        assertNotNull(find(d.getWindow().getDecorView(), policy.substring(0, Math.min(20, policy.length()))));
        d.dismiss();

        click(root(a), app.getString(R.string.consent_disagree));
        assertTrue(a.isFinishing());
        assertFalse(Consent.isAccepted(app));
        // Both queues are empty, so declining started nothing.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
