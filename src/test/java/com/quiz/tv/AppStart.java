/*
 * The start: does the Android host's part under Robolectric. It starts the activity that the manifest
 * marks MAIN/LAUNCHER, creates every activity and service the app then starts, idles the main looper,
 * prints the texts of the top screen and writes its picture to target/start.png. Not part of the
 * normal test run (its name matches no test pattern): `mvn test -Dtest=AppStart`.
 * -Dstart.agree=true presses 同意 on the consent screen and starts the app again; -Dstart.seconds=N
 * keeps the app running N seconds in real time (e.g. for the phone stand-in), pressing 确认 on a
 * pairing request when -Dstart.confirm=true. -Dstart.overlay=true grants the overlay permission as the
 * system settings would; -Dstart.service=server=http://127.0.0.1:8088,force_lock=true then starts
 * QuizService with those extras, as `am startservice` does (true/false and numbers typed).
 * -Dstart.press=说明,关于观学宝,检查更新 then presses those buttons in turn, on a showing dialog first;
 * an entry "=1234" types 1234 into the showing dialog's text field. -Dstart.later=force_lock=true
 * starts QuizService with those extras once more after the N seconds (e.g. a lock after a phone push).
 */
package com.quiz.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private Activity top;
    private final Map<String, ServiceController<Service>> services = new HashMap<>();
    private int startId;

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        launch(app);
        if (Boolean.getBoolean("start.agree") && top instanceof ConsentActivity) {
            click(top.getWindow().getDecorView(), app.getString(R.string.consent_agree));
            host(app);
            launch(app);
        }
        if (Boolean.getBoolean("start.overlay")) ShadowSettings.setCanDrawOverlays(true);
        service(app, System.getProperty("start.service"));
        String press = System.getProperty("start.press");
        if (press != null) for (String text : press.split(",")) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (text.startsWith("=")) { type(d.getWindow().getDecorView(), text.substring(1)); continue; }
            if (!(d != null && d.isShowing() && click(d.getWindow().getDecorView(), text))) click(top.getWindow().getDecorView(), text);
            host(app);
            Thread.sleep(1000);
            host(app);
        }
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 0L);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(500);
            host(app);
            if (top instanceof PairConfirmActivity && Boolean.getBoolean("start.confirm")) {
                click(top.getWindow().getDecorView(), "确认");
                top = null;
            }
        }
        service(app, System.getProperty("start.later"));
        if (top == null || top.isFinishing()) launch(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        View root = top.getWindow().getDecorView();
        System.out.println("== " + top.getClass().getSimpleName());
        print(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bmp = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            System.out.println("== dialog");
            print(dv);
            dv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST));
            dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
            canvas.translate((1280 - dv.getWidth()) / 2f, (720 - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("== picture: target/start.png");
    }

    /** Starts QuizService with extras "k=v,k=v" as `am startservice` does (true/false and numbers typed). */
    private void service(Application app, String extras) {
        if (extras == null) return;
        Intent svc = new Intent(app, QuizService.class);
        for (String kv : extras.split(",")) {
            String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
            if (v.equals("true") || v.equals("false")) svc.putExtra(k, Boolean.parseBoolean(v));
            else if (v.matches("-?\\d+")) svc.putExtra(k, Integer.parseInt(v));
            else svc.putExtra(k, v);
        }
        app.startService(svc);
        host(app);
    }

    /** Starts the MAIN/LAUNCHER activity as the launcher app would, then what it starts. */
    private void launch(Application app) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, found.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(main);
        host(app);
    }

    /** Creates the activities and services the app has asked for, until none is pending. */
    @SuppressWarnings("unchecked")
    private void host(Application app) {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent s = shadowOf(app).getNextStartedService();
            if (s != null) {
                // One instance a service class, as the system keeps it; a later start goes to it.
                ServiceController<Service> c = services.get(s.getComponent().getClassName());
                try { if (c == null) services.put(s.getComponent().getClassName(), c = Robolectric.buildService((Class<Service>) Class.forName(s.getComponent().getClassName()), s).create()); }
                catch (ClassNotFoundException e) { throw new RuntimeException(e); }
                c.withIntent(s).startCommand(0, ++startId);
                continue;
            }
            Intent a = shadowOf(app).getNextStartedActivity();
            if (a == null) return;
            if (a.getComponent() != null && a.getComponent().getPackageName().equals(app.getPackageName())) start(a);
            else System.out.println("== asked the system for: " + a);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent i) {
        try {
            Activity a = Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
            if (!a.isFinishing()) top = a;
        } catch (ClassNotFoundException e) { throw new RuntimeException(e); }
    }

    private static boolean click(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static void type(View v, String text) {
        if (v instanceof EditText) ((EditText) v).setText(text);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) type(((ViewGroup) v).getChildAt(i), text);
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
