/*
 * Checks a JSON update manifest for a newer build of this app, downloads the APK and hands it to
 * the system installer. checkAndUpdate fetches the manifest on a shared thread pool, compares the
 * remote versionCode with the installed one, and posts a confirm dialog to the main-thread
 * Handler. The dialog's download button starts downloadInBackground, which writes a .tmp file,
 * optionally checks its MD5, renames it and posts installApk. The volatile sCancelled flag is
 * shared by every worker: cancel() sets it, checkAndUpdate clears it, and both read loops stop on
 * it. Worker threads send every toast, dialog and progress update through MainHolder.H.
 */
package com.quiz.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 自更新：拉取 apk_update.json、比对版本、下载并调起系统安装器。
 * 下载地址里没有文件名时，安装包命名为 gx-update-<flavor>.apk。
 */
public class Updater {

    private static final String TAG = "QuizGuard";

    /**
     * Default bases come after any Flavor-supplied ones in resolveManifestUrls, and addBase drops
     * duplicates of them.
     */
    private static final String DEFAULT_UPDATE_BASE_URL = "http://192.168.1.7:8877";
    private static final String DEFAULT_UPDATE_BASE_URL_FALLBACKS = "http://192.168.1.7:8877";
    /**
     * Returned by resolveManifestUrl only when the filtered candidate list is empty.
     */
    public static final String MANIFEST_URL = DEFAULT_UPDATE_BASE_URL + "/apk_update.json";

    /**
     * Appended to every base after its trailing slashes have been stripped, so each candidate has
     * exactly one slash before the file name.
     */
    private static final String MANIFEST_FILE = "/apk_update.json";

    private static final String AUTHORITY = "com.quiz.tv.updateprovider";

    /**
     * Milliseconds, used by both the manifest and APK requests. A read timeout raises
     * SocketTimeoutException, an InterruptedIOException, so during a download it lands in the
     * cancel branch.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    private static final String APK_MIME = "application/vnd.android.package-archive";
    private static final String DIR_UPDATES = "updates";

    /**
     * A cached pool creates threads on demand, so a check and a download can run at the same time
     * on separate threads.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Holds one manifest block. String fields start empty rather than null, so parsing and
     * download code can call length() and trim() without null checks. A size of 0 means unknown,
     * and the download then falls back to Content-Length.
     */
    public static class UpdateInfo {
        public int versionCode;
        public String versionName = "";
        public String apkUrl = "";
        public String notes = "";
        public String md5 = "";
        public long size;
    }

    /**
     * The holder idiom creates the Handler on first use of H, always bound to the main looper
     * whatever thread touches it first.
     */
    private static final class MainHolder {
        static final Handler H = new Handler(Looper.getMainLooper());
    }

    /**
     * Static-only utility, never instantiated.
     */
    private Updater() {}

    /** 按当前机型 flavorName()（tv）检查更新 */
    public static void checkAndUpdate(final Activity act) {
        checkAndUpdate(act, flavorName());
    }

    /** flavor 用于日志和下载文件命名，为空时用 flavorName() */
    public static void checkAndUpdate(final Activity act, final String flavor) {
        if (act == null) return;

        // The tag only feeds logs and the fallback download file name. The manifest block is
        // always chosen by flavorName().
        final String tag = (flavor == null || flavor.length() == 0) ? flavorName() : flavor;
        // Cleared before each check so a cancel left over from an earlier dialog or download does
        // not abort this run. A cancel() made during the check is still seen by httpGet's read
        // loop.
        sCancelled = false;

        Log.i(TAG, "check update, flavor=" + tag);
        toast(act, "正在检查更新…");

        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final UpdateInfo info = fetchManifest();
                    // Null means a manifest was read but holds no usable block for this flavor.
                    // Network and parse failures arrive as exceptions instead.
                    if (info == null) {
                        postError(act, "当前版本暂无可用更新");
                        return;
                    }
                    int localCode = localVersionCode(act);
                    Log.i(TAG, "local=" + localVersionName(act) + "(" + localCode + ")"
                            + " remote=" + info.versionName + "(" + info.versionCode + ")");
                    // Equal codes count as up to date: remote 10 against local 10 only shows a
                    // toast. If the local code could not be read it is 0, so any positive remote
                    // code offers an update.
                    if (info.versionCode <= localCode) {
                        MainHolder.H.post(new Runnable() {
                            @Override public void run() { toast(act, "已是最新版本"); }
                        });
                        return;
                    }
                    // The dialog must be built on the main thread, hence the post.
                    MainHolder.H.post(new Runnable() {
                        @Override public void run() { showUpdateDialog(act, info, tag); }
                    });
                } catch (final Throwable e) {
                    Log.e(TAG, "check update failed: " + e);
                    // getMessage() can be null, in which case the toast ends with the text "null".
                    postError(act, "检查更新失败：" + e.getMessage());
                }
            }
        });
    }

    // 取消标志：清单读取和下载过程中都会检查
    private static volatile boolean sCancelled = false;

    public static void cancel() {
        sCancelled = true;
        Log.i(TAG, "update cancelled by user");
    }

    public static String flavorName() {
        return "tv";
    }

    public static String manifestUrl() {
        return resolveManifestUrl();
    }

    public static List<String> manifestUrlCandidates() {
        return resolveManifestUrls();
    }

    private static String resolveManifestUrl() {
        List<String> candidates = resolveManifestUrls();
        return candidates.isEmpty() ? MANIFEST_URL : candidates.get(0);
    }

    /**
     * Builds bases in order: the Flavor base, then the comma-separated Flavor fallbacks, then the
     * two defaults. addBase normalises and de-duplicates them, so a base with a trailing slash and
     * the same base listed again collapse into one entry.
     */
    private static List<String> resolveManifestUrls() {
        List<String> bases = new ArrayList<String>();
        addBase(bases, readFlavorBase());
        try {
            String extra = Flavor.UPDATE_BASE_URL_FALLBACKS;
            String[] parts = extra.split(",");
            for (int i = 0; i < parts.length; i++) addBase(bases, parts[i]);
        } catch (Throwable e) {
            Log.w(TAG, "read Flavor.UPDATE_BASE_URL_FALLBACKS failed: " + e);
        }
        addBase(bases, DEFAULT_UPDATE_BASE_URL);
        addBase(bases, DEFAULT_UPDATE_BASE_URL_FALLBACKS);
        // 系统属性 quiz.update.base 设置时替换全部候选地址（本机联调/测试用）
        String ov = System.getProperty("quiz.update.base"); if (ov != null) { bases.clear(); addBase(bases, ov); }

        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < bases.size(); i++) {
            String candidate = bases.get(i) + MANIFEST_FILE;
            // 清单只走 https：明文 http 的候选地址跳过，本机联调设置的 quiz.update.base 除外
            if (ov == null && !candidate.startsWith("https://")) continue;
            if (!urls.contains(candidate)) urls.add(candidate);
        }
        return urls;
    }

    /**
     * Any failure reading the field yields an empty string, which addBase ignores. That includes a
     * null value, whose trim() throws.
     */
    private static String readFlavorBase() {
        try {
            return Flavor.UPDATE_BASE_URL.trim();
        } catch (Throwable e) {
            Log.w(TAG, "read Flavor.UPDATE_BASE_URL failed: " + e);
            return "";
        }
    }

    /**
     * Ignores null, blank and non-http(s) values. The scheme test is case-sensitive. Every
     * trailing slash is removed, so a base ending in "//" equals the same base without slashes.
     */
    private static void addBase(List<String> bases, String baseUrl) {
        if (baseUrl == null) return;
        String base = baseUrl.trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        if (base.length() == 0) return;
        if (!base.startsWith("http://") && !base.startsWith("https://")) return;
        if (!bases.contains(base)) bases.add(base);
    }

    /**
     * Tries candidates in order but stops at the first one that is read and parsed. A null from
     * parseManifest is returned at once without trying later candidates. Only exceptions
     * (connection, HTTP status, bad JSON, old format without a URL) move on to the next candidate.
     * The last exception is rethrown, and a non-Exception Throwable is wrapped first.
     */
    private static UpdateInfo fetchManifest() throws Exception {
        List<String> urls = resolveManifestUrls();
        Exception last = null;
        for (int i = 0; i < urls.size(); i++) {
            final String url = urls.get(i);
            try {
                Log.i(TAG, "manifest url[" + i + "]=" + url);
                final String body = httpGet(url);
                final UpdateInfo info = parseManifest(body, flavorName());
                if (info != null) {
                    Log.i(TAG, "manifest ok from " + url);
                    return info;
                }
                return null;   // 清单可读但里面没有本版本的更新包：按暂无可用更新处理
            } catch (Throwable t) {
                Log.w(TAG, "manifest candidate failed: " + url + " -> " + t);
                last = t instanceof Exception ? (Exception) t : new Exception(t);
            }
        }
        if (last != null) throw last;
        throw new IllegalStateException("没有可用的更新地址");
    }

    // apk_update.json 新格式：顶层按 flavor 拆成 tv / phone 两段，各自独立 versionCode / apkUrl / md5 / size。
    // 例：{ "tv": { "versionCode": 10, "apkUrl": ".../box/latest.apk" },
    //       "phone": { "versionCode": 12, "apkUrl": ".../phone/latest.apk" } }
    // 为兼容旧格式（顶层就是单一版本）也一并识别：顶层无 tv/phone 键时按老格式解析。
    static UpdateInfo parseManifest(String json, String flavor) throws Exception {
        // A blank body is rejected before JSON parsing so the error says the manifest was empty
        // rather than reporting a parse error.
        if (json == null || json.trim().length() == 0) {
            throw new IllegalStateException("更新清单为空");
        }
        JSONObject o = new JSONObject(json);
        String key = (flavor == null || flavor.length() == 0) ? "tv" : flavor;

        // Either key switches to the nested format. A manifest with only "phone" therefore yields
        // null for "tv" instead of being read as the old format.
        boolean isNested = o.has("tv") || o.has("phone");
        if (!isNested) {
            // 旧格式：顶层即为包信息
            UpdateInfo info = new UpdateInfo();
            info.versionCode = o.optInt("versionCode", 0);
            info.versionName = o.optString("versionName", "");
            info.notes = o.optString("notes", "");
            info.md5 = o.optString("md5", "");
            info.size = o.optLong("size", 0);
            info.apkUrl = o.optString("apkUrl", "");
            // Old-format fallback key: "tv" reads tv_apkUrl and any other flavor reads
            // phone_apkUrl.
            if (info.apkUrl.length() == 0) {
                info.apkUrl = o.optString("tv".equals(key) ? "tv_apkUrl" : "phone_apkUrl", "");
            }
            // The old format throws here, so fetchManifest tries the next candidate. A nested
            // block without a URL instead returns null, which ends the search as "no update".
            if (info.apkUrl.length() == 0) throw new IllegalStateException("清单里没有下载地址");
            return info;
        }

        // 新格式：取本 flavor 子对象
        JSONObject sub = o.optJSONObject(key);
        if (sub == null) {
            Log.i(TAG, "manifest has no block for flavor=" + key);
            return null;
        }
        UpdateInfo info = readBlock(sub);
        // readBlock returns null only for a null block, so the empty-apkUrl test is what rejects a
        // block here.
        if (info == null || info.apkUrl.length() == 0) {
            Log.i(TAG, "manifest block for flavor=" + key + " has no apkUrl");
            return null;
        }
        return info;
    }

    /** 从单个包信息块读出 UpdateInfo（versionName/notes 等可选） */
    private static UpdateInfo readBlock(JSONObject b) {
        if (b == null) return null;
        UpdateInfo info = new UpdateInfo();
        // A block without versionCode reads as 0 and can never beat a positive local code.
        info.versionCode = b.optInt("versionCode", 0);
        info.versionName = b.optString("versionName", "");
        info.notes = b.optString("notes", "");
        info.md5 = b.optString("md5", "");
        info.size = b.optLong("size", 0);
        info.apkUrl = b.optString("apkUrl", "");
        return info;
    }

    /**
     * Reads the whole body into memory in 4 KB chunks, checking the cancel flag after each chunk,
     * and decodes it as UTF-8. A non-2xx status throws before any body is read, and the finally
     * block closes the stream and disconnects on every path.
     */
    private static String httpGet(String url) throws Exception {
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
            is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) {
                if (sCancelled) { throw new InterruptedIOException("已取消"); }
                bos.write(buf, 0, n);
            }
            return new String(bos.toByteArray(), "UTF-8");
        } finally {
            closeQuietly(is);
            if (conn != null) { try { conn.disconnect(); } catch (Throwable ignore) {} }
        }
    }

    private static int localVersionCode(Activity act) {
        try {
            // The int cast keeps only the low 32 bits of the long code. Any failure returns 0.
            return (int) act.getPackageManager().getPackageInfo(act.getPackageName(), 0).getLongVersionCode();
        } catch (Throwable e) {
            Log.e(TAG, "read local versionCode failed: " + e);
            return 0;
        }
    }

    private static String localVersionName(Activity act) {
        try {
            PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            return pi.versionName == null ? "" : pi.versionName;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Runs on the main thread. The isFinishing check keeps a dialog from being attached to an
     * activity that is closing. The cancel button only sets sCancelled, which stays set until the
     * next checkAndUpdate clears it.
     */
    private static void showUpdateDialog(final Activity act, final UpdateInfo info, final String flavor) {
        try {
            if (act.isFinishing()) return;
            StringBuilder msg = new StringBuilder();
            msg.append("发现新版本：").append(info.versionName).append("（versionCode ")
                    .append(info.versionCode).append("）\n\n");
            // Blank or missing notes are replaced with a generic message.
            if (info.notes != null && info.notes.trim().length() > 0) {
                msg.append(info.notes.trim());
            } else {
                msg.append("修复若干问题，提升使用体验。");
            }
            new AlertDialog.Builder(act)
                    .setTitle("检查更新")
                    .setMessage(msg.toString())
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) { cancel(); }
                    })
                    .setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            downloadAndInstall(act, info, flavor);
                        }
                    })
                    .show();
        } catch (Throwable e) {
            Log.e(TAG, "show dialog failed: " + e);
            toast(act, "无法显示更新提示");
        }
    }

    /**
     * Back or cancel on the progress dialog calls cancel(), while touches outside are ignored. If
     * the dialog cannot be created or shown, the download still runs with a null dialog, and
     * notifyProgress and dismissProgress skip a null dialog.
     */
    private static void downloadAndInstall(final Activity act, final UpdateInfo info, final String flavor) {
        final ProgressDialog pd;
        try {
            pd = new ProgressDialog(act);
            pd.setTitle("正在下载更新");
            pd.setMessage("0%");
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) { cancel(); }
            });
            pd.show();
        } catch (Throwable e) {
            Log.e(TAG, "progress dialog failed: " + e);
            downloadInBackground(act, info, flavor, null);
            return;
        }

        downloadInBackground(act, info, flavor, pd);
    }

    private static void downloadInBackground(final Activity act, final UpdateInfo info, final String flavor, final ProgressDialog pd) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Prefers the app's external files directory, which is null when external
                    // storage is unavailable, and otherwise uses internal storage.
                    File dir = act.getExternalFilesDir(DIR_UPDATES);
                    if (dir == null) dir = new File(act.getFilesDir(), DIR_UPDATES);
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new IllegalStateException("无法创建下载目录");
                    }
                    String fileName = fileNameOf(info.apkUrl, flavor);
                    final File target = new File(dir, fileName);
                    // Bytes go to .tmp first, so the target name only ever holds a complete,
                    // checked file.
                    final File part = new File(dir, fileName + ".tmp");

                    // The manifest size takes precedence. getContentLength returns -1 when
                    // unknown, and clamping to 0 switches progress into unknown-total mode.
                    long total = info.size;
                    HttpURLConnection conn = null;
                    InputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        conn = (HttpURLConnection) new URL(info.apkUrl).openConnection();
                        conn.setConnectTimeout(CONNECT_TIMEOUT);
                        conn.setReadTimeout(READ_TIMEOUT);
                        conn.setRequestMethod("GET");
                        conn.setInstanceFollowRedirects(true);
                        conn.connect();
                        int code = conn.getResponseCode();
                        if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
                        if (total <= 0) total = conn.getContentLength();
                        if (total <= 0) total = 0;

                        is = conn.getInputStream();
                        fos = new FileOutputStream(part);
                        byte[] buf = new byte[8192];
                        long done = 0;
                        int n;
                        // The cancel flag is checked and one progress update is posted for each 8
                        // KB chunk.
                        while ((n = is.read(buf)) > 0) {
                            if (sCancelled) {
                                throw new InterruptedIOException("已取消");
                            }
                            fos.write(buf, 0, n);
                            done += n;
                            notifyProgress(pd, done, total);
                        }
                        fos.flush();
                        // Only checked when the total is known. A manifest size of 5,000,000 with
                        // the stream ending at 4,000,000 bytes throws, while extra bytes pass.
                        if (total > 0 && done < total) throw new IllegalStateException("下载不完整");
                    } finally {
                        closeQuietly(is);
                        closeQuietly(fos);
                        if (conn != null) { try { conn.disconnect(); } catch (Throwable ignore) {} }
                    }

                    // MD5 校验
                    if (info.md5 != null && info.md5.trim().length() > 0) {
                        String got = md5(part);
                        if (got == null || !got.equalsIgnoreCase(info.md5.trim())) {
                            part.delete();
                            throw new IllegalStateException("安装包校验失败");
                        }
                    }

                    // Removes a previous APK of the same name so the rename can take its place. A
                    // failed delete is only logged, and renameTo then decides success.
                    if (target.exists() && !target.delete()) {
                        Log.w(TAG, "delete old apk failed");
                    }
                    if (!part.renameTo(target)) {
                        throw new IllegalStateException("保存安装包失败");
                    }

                    Log.i(TAG, "download ok, flavor=" + flavor + " file=" + target.getName());
                    // Both this dismiss and the install runnable go through the same main Handler,
                    // so the dialog is dismissed before the installer starts.
                    dismissProgress(pd);

                    MainHolder.H.post(new Runnable() {
                        @Override public void run() {
                            installApk(act, target);
                        }
                    });
                } catch (InterruptedIOException e) {
                    Log.i(TAG, "download cancelled: " + e.getMessage());
                    dismissProgress(pd);
                    if (!sCancelled) postError(act, "下载失败：" + e.getMessage());   // 读超时，不是用户取消
                    // 清理半截 .tmp，不留残渣
                    try {
                        File d = act.getExternalFilesDir(DIR_UPDATES);
                        if (d == null) d = new File(act.getFilesDir(), DIR_UPDATES);
                        File p = new File(d, fileNameOf(info.apkUrl, flavor) + ".tmp");
                        p.delete();
                    } catch (Throwable ignore) {}
                } catch (final Throwable e) {
                    Log.e(TAG, "download failed: " + e);
                    dismissProgress(pd);
                    postError(act, "下载失败：" + e.getMessage());
                }
            }
        });
    }

    // ---- 安装器调起：先探能力 -> FileProvider 授临时读 -> ACTION_VIEW -> 兜底 ACTION_INSTALL_PACKAGE ----
    private static void installApk(final Activity act, final File apk) {
        try {
            // 第 1 层：没「未知应用安装」权限 -> 直接跳系统设置页
            if (!canRequestPackageInstalls(act)) {
                Log.w(TAG, "canRequestPackageInstalls=false, guide user to settings");
                toast(act, "请先允许本应用安装未知应用");
                openUnknownAppSourcesSettings(act);
                return;
            }

            // 第 2 层：FileProvider 给兼容 URI，交给系统安装器读（FLAG_GRANT_READ_URI_PERMISSION）
            Uri apkUri = UpdateFileProvider.uriFor(act, apk);

            // 第 3 层：ACTION_VIEW + APK MIME
            try {
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(apkUri, APK_MIME);
                view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The ClipData also carries the URI, so FLAG_GRANT_READ_URI_PERMISSION applies to
                // it as well as to the data URI.
                view.setClipData(ClipData.newRawUri("apk", apkUri));
                act.startActivity(view);
                return;
            } catch (Throwable t) {
                Log.w(TAG, "ACTION_VIEW install failed, try ACTION_INSTALL_PACKAGE: " + t);
            }

            // 第 4 层：ACTION_VIEW 失败时改用 ACTION_INSTALL_PACKAGE
            try {
                Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                install.setData(apkUri);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                install.setClipData(ClipData.newRawUri("apk", apkUri));
                act.startActivity(install);
            } catch (Throwable t) {
                Log.e(TAG, "ACTION_INSTALL_PACKAGE install failed: " + t);
                toast(act, "无法调起安装界面，请手动安装下载好的安装包");
            }
        } catch (Throwable e) {
            Log.e(TAG, "install failed: " + e);
            toast(act, "无法调起安装界面，请手动安装下载好的安装包");
        }
    }

    /**
     * Returns false on any failure, which routes the user to the settings screen.
     */
    private static boolean canRequestPackageInstalls(Activity act) {
        try {
            return act.getPackageManager().canRequestPackageInstalls();
        } catch (Throwable e) {
            Log.e(TAG, "check canRequestPackageInstalls failed: " + e);
            return false;
        }
    }

    /**
     * First opens this app's own toggle through the package: URI. If that fails, it retries
     * without data to open the general unknown-sources screen.
     */
    private static void openUnknownAppSourcesSettings(Activity act) {
        try {
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            settings.setData(Uri.parse("package:" + act.getPackageName()));
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(settings);
        } catch (Throwable e) {
            Log.w(TAG, "open unknown app sources settings failed: " + e);
            try {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(settings);
            } catch (Throwable e2) {
                Log.e(TAG, "open settings failed: " + e2);
            }
        }
    }

    /**
     * Takes the last path segment, so "/box/latest.apk" gives "latest.apk". A path ending in "/",
     * or one that cannot be parsed, gives "gx-update-<flavor>.apk". The result must be
     * deterministic because the cancel branch recomputes it to find the .tmp file.
     */
    private static String fileNameOf(String url, String flavor) {
        String name = "";
        try {
            String path = new URL(url).getPath();
            if (path != null) {
                int i = path.lastIndexOf('/');
                if (i >= 0 && i < path.length() - 1) {
                    name = path.substring(i + 1);
                }
            }
        } catch (Throwable ignore) {}
        name = name.trim();
        if (name.length() == 0) name = "gx-update-" + flavor + ".apk";
        // After the lastIndexOf split, a '/' can only come from the flavor in the fallback name.
        name = name.replace('/', '_').replace('\\', '_');
        // The case-insensitive test keeps "Latest.APK" as is, while "download" becomes
        // "download.apk".
        if (!name.toLowerCase(Locale.US).endsWith(".apk")) name = name + ".apk";
        return name;
    }

    /**
     * Returns 32 lowercase hex digits. Bytes below 0x10 are zero-padded, so 0x0a becomes "0a"
     * rather than "a".
     */
    private static String md5(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            byte[] buf = new byte[8192];
            int n;
            while ((n = fis.read(buf)) > 0) md.update(buf, 0, n);
        } finally {
            closeQuietly(fis);
        }
        byte[] b = md.digest();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xff;
            String h = Integer.toHexString(v);
            if (h.length() == 1) sb.append('0');
            sb.append(h);
        }
        return sb.toString();
    }

    // ---- progress dialog helpers ----

    private static void notifyProgress(final ProgressDialog pd, final long done, final long total) {
        if (pd == null) return;
        MainHolder.H.post(new Runnable() {
            @Override public void run() {
                try {
                    if (total > 0) {
                        pd.setMax(100);
                        int p = (int) Math.min(100, done * 100 / total);
                        pd.setProgress(p);
                        pd.setMessage((done * 100 / total) + "%");
                    } else {
                        pd.setMax(100);
                        int p = (int) Math.min(99, done / (100 * 1024));
                        pd.setProgress(p);
                        pd.setMessage("已下载 " + (done / 1024) + " KB");
                    }
                } catch (Throwable ignore) {}
            }
        });
    }

    /**
     * Posted like every other UI call. The isShowing check and the catch absorb a dialog that is
     * already gone or an activity that is finishing.
     */
    private static void dismissProgress(final ProgressDialog pd) {
        if (pd == null) return;
        MainHolder.H.post(new Runnable() {
            @Override public void run() {
                try { if (pd.isShowing()) pd.dismiss(); } catch (Throwable ignore) {}
            }
        });
    }

    /**
     * toast itself already posts, so the message reaches the screen after a second main-thread
     * hop.
     */
    private static void postError(final Activity act, final String msg) {
        MainHolder.H.post(new Runnable() {
            @Override public void run() { toast(act, msg); }
        });
    }

    /**
     * Safe to call from any thread, because the Toast is always created on the main looper and any
     * exception is swallowed.
     */
    private static void toast(final Activity act, final String msg) {
        try {
            MainHolder.H.post(new Runnable() {
                @Override public void run() {
                    try { Toast.makeText(act, msg, Toast.LENGTH_SHORT).show(); } catch (Throwable ignore) {}
                }
            });
        } catch (Throwable ignore) {}
    }

    /**
     * Accepts null and ignores close failures, so finally blocks can close partly opened
     * resources.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (Throwable ignore) {}
    }
}
