/*
 * Self-update from the about section's 检查更新, against an in-test HTTP server standing in
 * for the update host (the README's `python3 -m http.server` folder): quiz.update.base points Updater at it.
 */
package com.quiz.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test gets a fresh HTTP server on a free loopback port, serving the bytes in files by path.
 * It also gets a SettingsActivity opened on its about section.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * The download served at /gx.apk. up fills it with (byte)(i*7) so that its MD5 and bytes can
     * be checked after download.
     */
    private static final byte[] APK = new byte[50000];
    /**
     * Maps path to body. It is a concurrent map because the server's thread reads it while tests
     * add manifests.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base, oldBase;
    private Application app;
    private SettingsActivity act;

    @Before public void up() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < APK.length; i++) APK[i] = (byte) (i * 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] b = files.get(ex.getRequestURI().getPath());
            // Unknown paths get 404 with length -1, which means no body; known paths send exactly
            // b.length bytes.
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // Ends in a slash, so base + "gx.apk" forms a full URL.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // setProperty returns the earlier value, which down puts back or clears.
        oldBase = System.setProperty("quiz.update.base", base);
        files.put("/gx.apk", APK);
        act = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("gx_section", "about")).setup().get();
    }

    @After public void down() {
        server.stop(0);
        if (oldBase == null) System.clearProperty("quiz.update.base"); else System.setProperty("quiz.update.base", oldBase);
    }

    @Test public void newerVersionIsDownloadedCheckedAndInstalledThroughProvider() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The offer names the tv entry's versionName, 2.60. Across the tests, versionCode 50
        // counts as current while 55, 56 and 60 are offered.
        AlertDialog offer = check("{\"tv\":{\"versionCode\":55,\"versionName\":\"2.60\",\"apkUrl\":\"" + base
                + "gx.apk\",\"md5\":\"" + md5(APK) + "\"},\"phone\":{\"versionCode\":99,\"apkUrl\":\"" + base + "p.apk\"}}");
        assertTrue(shadowOf(offer).getMessage().toString().contains("2.60"));
        download(offer);
        // After the positive button is pressed, the latest dialog is the download's progress
        // dialog.
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Waiting for the started activity also waits out the download thread.
        Intent install = awaitStarted();
        assertEquals(100, pd.getProgress());
        assertFalse(pd.isShowing());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        // The APK is handed out through the app's own provider, with read permission granted in
        // the intent's flags.
        assertEquals("content://com.quiz.tv.updateprovider/updates/gx.apk", uri.toString());
        // Left open: closing a ParcelFileDescriptor on JDK 17 needs --add-opens java.base/java.io.
        assertArrayEquals(APK, app.getContentResolver().openInputStream(uri).readAllBytes());
    }

    /** Old flat manifest (tv_apkUrl, no md5) and no permission to install: guidance instead of the installer. */
    @Test public void flatManifestWithoutInstallPermissionGuidesToSettings() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // The manifest has no md5, yet the download still goes on to the install step.
        download(check("{\"versionCode\":60,\"versionName\":\"2.61\",\"tv_apkUrl\":\"" + base + "gx.apk\"}"));
        Intent guide = awaitStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, guide.getAction());
        assertEquals("package:com.quiz.tv", guide.getDataString());
        assertEquals("请先允许本应用安装未知应用", ShadowToast.getTextOfLatestToast());
    }

    @Test public void olderManifestIsLatestAndBadMd5IsRefused() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // versionCode 50 is not newer than the installed app.
        files.put("/apk_update.json", ("{\"tv\":{\"versionCode\":50,\"apkUrl\":\"" + base + "gx.apk\"}}").getBytes("UTF-8"));
        click("检查更新");
        await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // Only a toast appears; there is no offer dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A checksum that does not match APK's bytes.
        download(check("{\"tv\":{\"versionCode\":56,\"apkUrl\":\"" + base + "gx.apk\",\"md5\":\"00112233445566778899aabbccddeeff\"}}"));
        await(() -> "下载失败：安装包校验失败".equals(ShadowToast.getTextOfLatestToast()));
        // Neither the installer nor the settings page is started.
        assertNull(shadowOf(app).getNextStartedActivity());
        // list() gives null when the folder does not exist, which is counted as empty. Either way
        // no failed download is left behind.
        String[] left = app.getExternalFilesDir("updates").list();
        assertEquals(0, left == null ? 0 : left.length);
    }

    /** Without the local setting the manifest is asked for over https only, never over a plain-http fallback. */
    @Test public void manifestCandidatesAreHttpsOnlyWithoutTheSetting() {
        // Removes the local setting so that only the built-in candidates remain.
        System.clearProperty("quiz.update.base");
        List<String> urls = Updater.manifestUrlCandidates();
        assertFalse(urls.isEmpty());
        for (String u : urls) assertTrue(u, u.startsWith("https://"));
    }

    /** Serves the manifest, presses 检查更新 and returns the offer dialog. */
    private AlertDialog check(String manifest) throws Exception {
        // The manifest is served at /apk_update.json, the path fetched under base.
        files.put("/apk_update.json", manifest.getBytes("UTF-8"));
        click("检查更新");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses 立即下载 (the dialog delivers the click through the main looper). */
    private static void download(AlertDialog offer) {
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click is posted, so the looper must run before it takes effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent awaitStarted() throws Exception {
        // A one-slot array carries the intent out of the lambda, since captured locals must be
        // effectively final.
        Intent[] got = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each started activity is seen
        // once.
        await(() -> (got[0] = shadowOf(app).getNextStartedActivity()) != null);
        return got[0];
    }

    private static void await(BooleanSupplier cond) throws Exception {
        // Makes 500 checks 20 ms apart (about 10 s), running main-thread work before each one.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private void click(String text) { LauncherActivityTest.click(act.getWindow().getDecorView(), text); }

    private static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        // %02x gives two lowercase hex digits per byte, 32 characters in all, matching the
        // manifest's md5 form.
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
