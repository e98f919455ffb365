/*
 * Runs PairConfirmActivity.request on a separate thread, because it blocks until the parent
 * answers. The test then opens the activity it started, checks that the phone name and code are
 * shown, presses a button and expects the thread to end within 5 s with the matching result.
 */
package com.quiz.tv;

import static com.quiz.tv.LauncherActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pairing, the TV side: the pairing request waits for the parent's answer on the TV. */
@RunWith(RobolectricTestRunner.class)
public class PairConfirmActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private boolean answer(String button) throws Exception {
        final AtomicBoolean result = new AtomicBoolean();
        Thread t = new Thread(() -> result.set(PairConfirmActivity.request(app, "pid-1", "客厅手机", "123456")));
        t.start();
        Intent i = null;
        // Polls up to 200 times at 20 ms for the activity the request starts.
        for (int n = 0; n < 200 && i == null; n++) { Thread.sleep(20); i = shadowOf(app).getNextStartedActivity(); }
        assertNotNull(i);
        Activity a = Robolectric.buildActivity(PairConfirmActivity.class, i).setup().get();
        assertNotNull(find(root(a), "手机：客厅手机"));
        assertNotNull(find(root(a), "123456"));
        click(root(a), button);
        t.join(5000);
        assertFalse(t.isAlive());
        return result.get();
    }

    @Test public void requestReturnsParentsAnswer() throws Exception {
        assertTrue(answer("确认"));
        // A second request after the first has returned works the same way and returns the new
        // answer.
        assertFalse(answer("拒绝"));
    }
}
