/*
 * Opens SettingsActivity on its pwd section and walks through the password change with
 * LauncherActivityTest's find, click and enter helpers. The current password must pass a first
 * dialog, which then closes, and a second dialog takes the new password. Afterwards only the new
 * password verifies.
 */
package com.quiz.tv;

import static com.quiz.tv.LauncherActivityTest.*;
import static org.junit.Assert.*;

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
import org.robolectric.shadows.ShadowToast;

/** The password change behind the parent gate. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void passwordChangeNeedsCurrentPasswordAndSavesNewOne() {
        ParentPassword.set(app, "1234");
        Activity a = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("gx_section", "pwd")).setup().get();
        // This section leaves out the about section's 检查更新.
        assertNull(find(root(a), "检查更新"));
        click(root(a), "修改家长密码");
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        enter(gate, "1234");
        assertFalse(gate.isShowing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // A distinct dialog, so the new password is not typed into the gate.
        assertNotSame(gate, ask);
        enter(ask, "5678");
        assertEquals("已修改", ShadowToast.getTextOfLatestToast());
        assertTrue(ParentPassword.verify(app, "5678"));
        assertFalse(ParentPassword.verify(app, "1234"));
    }
}
