package com.quiz.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 自更新专用 FileProvider：把 updates 目录下的 APK 通过 content:// 以只读方式暴露。
 *
 * 路径映射约定（由 uriFor / fileOf 共享）：
 *   content://com.quiz.tv.updateprovider/updates/<filename> → 实际路径
 *     candidate 1: ctx.getExternalFilesDir("updates")/<filename>
 *     candidate 2: ctx.getFilesDir()/updates/<filename> （外部存储不可用时）
 */
public class UpdateFileProvider extends ContentProvider {

    public static final String AUTHORITY = "com.quiz.tv.updateprovider";
    public static final String APK_MIME = "application/vnd.android.package-archive";
    public static final String DIR_UPDATES = "updates";

    /** 构造供内部/外部使用的文件 URI */
    public static Uri uriFor(Context c, File f) {
        // A null file yields an empty final segment.
        String name = f == null ? "" : f.getName();
        // Only the file name is kept, not its directory; fileOf looks for that name in the
        // external and then the internal updates directory.
        return new Uri.Builder()
                .scheme("content")
                .authority(AUTHORITY)
                .appendPath(DIR_UPDATES)
                .appendPath(name)
                .build();
    }

    @Override
    public boolean onCreate() {
        // No setup is needed, since fileOf fetches the context and directories on each request.
        return true;
    }

    /** 根据 content URI 定位文件；不存在返回 null */
    private File fileOf(Uri uri) {
        if (uri == null) return null;
        Context c = getContext();
        if (c == null) return null;
        String path = uri.getPath();
        if (path == null || path.length() == 0) return null;
        // path 形如 /<dir>/<filename>
        if (path.startsWith("/")) path = path.substring(1);
        String dir = "";
        String name = path;
        int slash = path.indexOf('/');
        // Requires slash > 0, so "//x" (left as "/x") keeps an empty dir and goes to the fallback.
        if (slash > 0) {
            dir = path.substring(0, slash);
            name = path.substring(slash + 1);
        }
        try {
            List<File> candidates = new ArrayList<File>();
            // External storage comes first, internal second, and the first existing file wins.
            if (DIR_UPDATES.equals(dir)) {
                File extDir = c.getExternalFilesDir(DIR_UPDATES);
                addInside(candidates, extDir, name);
                addInside(candidates, new File(c.getFilesDir(), DIR_UPDATES), name);
            } else if ("files".equals(dir)) {
                addInside(candidates, c.getFilesDir(), name);
            } else if ("cache".equals(dir)) {
                addInside(candidates, c.getCacheDir(), name);
            } else if ("extcache".equals(dir)) {
                File ec = c.getExternalCacheDir();
                addInside(candidates, ec, name);
            } else {
                // fallback: 用原始相对路径尝试（须落在上述目录之内）
                File raw = new File(path).getCanonicalFile();
                File[] roots = new File[]{
                        c.getExternalFilesDir(DIR_UPDATES), c.getFilesDir(),
                        c.getCacheDir(), c.getExternalCacheDir()};
                for (File r : roots) {
                    if (r != null && isUnder(r.getCanonicalFile(), raw)) {
                        candidates.add(raw);
                        break;
                    }
                }
            }
            for (File f : candidates) {
                if (f.exists() && f.isFile()) return f;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void addInside(List<File> out, File base, String name) throws IOException {
        if (base == null) return;
        // Canonicalising collapses ".." and symbolic links, so a name like "../x" that resolves
        // outside base is rejected.
        File f = new File(base, name).getCanonicalFile();
        if (isUnder(base.getCanonicalFile(), f)) out.add(f);
    }

    private static boolean isUnder(File root, File f) {
        String r = root.getPath();
        // The trailing separator stops a sibling such as ".../updates2/x" from counting as inside
        // ".../updates".
        if (!r.endsWith(File.separator)) r += File.separator;
        return f.getPath().startsWith(r);
    }

    /** 返回单行结果（文件名与大小） */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File f = fileOf(uri);
        // Always one row; an unresolved URI reports an empty name and size 0 rather than a null
        // cursor.
        MatrixCursor mc = new MatrixCursor(new String[]{
                "_display_name", "_size"}, 1);
        mc.addRow(new Object[]{
                f == null ? "" : f.getName(),
                f == null ? 0L : f.length()});
        return mc;
    }

    @Override
    public String getType(Uri uri) {
        String last = uri == null ? "" : uri.getLastPathSegment();
        // Lowercasing with Locale.US lets ".APK" match whatever the device locale.
        if (last != null && last.toLowerCase(Locale.US).endsWith(".apk")) return APK_MIME;
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileOf(uri);
        if (f == null) throw new FileNotFoundException("文件不存在: " + uri);
        // Opened read-only whatever mode string the caller asked for.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
