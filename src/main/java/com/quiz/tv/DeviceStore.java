/*
 * Stores this device's id and name, its own shared secret, the trusted-peer list and each peer's
 * last IP in one private SharedPreferences file. The id, name and secret are created on first read
 * and reused afterwards. The trust list is kept as a single JSON string: every change loads it
 * whole through trust(), edits a PairingCore.TrustStore and writes it back through saveTrust().
 * All writes use apply(), which returns before the disk write finishes.
 */
package com.quiz.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备持久化:设备标识(首次生成)、信任列表(已配对设备)、本机共享密钥。均存偏好。
 */
public class DeviceStore {
    private static final String PREFS = "gx_device";
    private static final String K_ID = "device_id";
    private static final String K_SECRET = "local_secret";
    private static final String K_TRUST = "trust_list";
    private static final String K_NAME = "device_name";
    private static final String TAG = "QuizGuard";

    private DeviceStore() {}

    /**
     * Every key in this class lives in the one private "gx_device" file.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 持久的设备标识;缺失或长度不是 32 时重新生成并存储。 */
    public static String deviceId(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String id = p.getString(K_ID, "");
        // Any stored value that is not exactly 32 characters, including the empty default, is
        // replaced by a newly generated id.
        if (id == null || id.length() != 32) {
            id = PairingCore.DeviceIdentity.newId();
            p.edit().putString(K_ID, id).apply();
            Log.i(TAG, "生成新的设备 ID: " + id);
        }
        return id;
    }

    /** 设备名称:默认取型号(无型号时取制造商),可由用户改。 */
    public static String deviceName(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String n = p.getString(K_NAME, "");
        // The default name is saved on first read, so later reads return the stored value rather
        // than recomputing it.
        if (n == null || n.length() == 0) {
            n = defaultName(ctx);
            p.edit().putString(K_NAME, n).apply();
        }
        return n;
    }

    public static void setDeviceName(Context ctx, String n) {
        // Null or blank names are ignored; others are stored trimmed, so " Living " becomes
        // "Living".
        if (n == null || n.trim().length() == 0) return;
        prefs(ctx).edit().putString(K_NAME, n.trim()).apply();
    }

    private static String defaultName(Context ctx) {
        // The model is trimmed; if empty, the manufacturer is used, or "设备" when that is null, and
        // the result is cut to 40 characters.
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        if (model.length() == 0) model = Build.MANUFACTURER == null ? "设备" : Build.MANUFACTURER;
        return model.length() > 40 ? model.substring(0, 40) : model;
    }

    /** 组装配对载荷用的身份(id + 名称 + 种类"tv")。 */
    public static PairingCore.DeviceIdentity identity(Context ctx) {
        // Reading deviceId and deviceName here may create and store them as a side effect.
        return new PairingCore.DeviceIdentity(deviceId(ctx), deviceName(ctx), "tv");
    }

    /** 本机共享密钥:首次调用时生成并保存,之后一直复用同一把。 */
    public static String localSecret(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String secret = p.getString(K_SECRET, "");
        // The secret is generated once; an empty stored value counts as missing.
        if (secret == null || secret.length() == 0) {
            secret = PairingCore.newPairKey();
            p.edit().putString(K_SECRET, secret).apply();
        }
        return secret;
    }

    // ---- 信任列表 ----
    /** 读信任列表;解析失败时返回已读出的部分。 */
    public static PairingCore.TrustStore trust(Context ctx) {
        PairingCore.TrustStore store = new PairingCore.TrustStore();
        String raw = prefs(ctx).getString(K_TRUST, "");
        Log.i(TAG, "读取信任列表 prefs=" + PREFS + " raw.len=" + (raw == null ? -1 : raw.length()));
        // With nothing stored, an empty store is returned.
        if (raw == null || raw.length() == 0) return store;
        try {
            // The expected shape is
            // {"devices":[{"device_id","device_name","key","paired_at"},...]}.
            Map<String, Object> root = MiniJson.asMap(MiniJson.parse(raw));
            List<Object> arr = MiniJson.asList(root.get("devices"));
            for (int i = 0; i < arr.size(); i++) {
                Map<String, Object> d = MiniJson.asMap(arr.get(i));
                PairingCore.TrustEntry entry = new PairingCore.TrustEntry(
                        MiniJson.asString(d.get("device_id"), ""),
                        MiniJson.asString(d.get("device_name"), ""),
                        MiniJson.asString(d.get("key"), ""),
                        (long) MiniJson.asDouble(d.get("paired_at"), 0));
                // Entries that fail valid() are dropped silently.
                if (entry.valid()) store.put(entry);
            }
        } catch (Throwable t) {
            // An exception stops the loop, but entries already added stay, so a partial list is
            // returned.
            Log.w(TAG, "信任列表解析失败", t);
        }
        return store;
    }

    /** 持久化一个有序信任列表。 */
    public static void saveTrust(Context ctx, PairingCore.TrustStore store) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"devices\":[");
        boolean first = true;
        // Entries are written in store.list() order; strings go through jsonEscape, and pairedAt
        // is written as a bare number so trust() can read it back.
        for (PairingCore.TrustEntry e : store.list()) {
            if (!first) sb.append(",");
            first = false;
            sb.append("{\"device_id\":\"").append(GxCrypto.jsonEscape(e.deviceId)).append("\"");
            sb.append(",\"device_name\":\"").append(GxCrypto.jsonEscape(e.deviceName)).append("\"");
            sb.append(",\"key\":\"").append(GxCrypto.jsonEscape(e.key)).append("\"");
            sb.append(",\"paired_at\":").append(e.pairedAt);
            sb.append("}");
        }
        sb.append("]}");
        Log.i(TAG, "保存信任列表 条目=" + store.size());
        // Replaces the whole stored list in one write.
        prefs(ctx).edit().putString(K_TRUST, sb.toString()).apply();
    }

    /** 把一个对端设备加入信任列表。 */
    public static void addTrust(Context ctx, String deviceId, String deviceName, String key) {
        // Read, modify, write; pairedAt is set to the current time, and whether an existing id is
        // replaced depends on TrustStore.put.
        PairingCore.TrustStore s = trust(ctx);
        s.put(new PairingCore.TrustEntry(deviceId, deviceName, key, System.currentTimeMillis()));
        saveTrust(ctx, s);
        Log.i(TAG, "已信任设备: " + deviceName + " (" + shortId(deviceId) + ") id.len="
                + (deviceId == null ? -1 : deviceId.length())
                + " key.len=" + (key == null ? -1 : key.length())
                + " store.size=" + s.size());
    }

    public static boolean removeTrust(Context ctx, String deviceId) {
        PairingCore.TrustStore s = trust(ctx);
        // When the id is not trusted, returns false and writes nothing.
        if (s.find(deviceId) == null) return false;
        s.remove(deviceId);
        saveTrust(ctx, s);
        return true;
    }

    public static void clearTrust(Context ctx) {
        // Removes only the list; the device id, name, secret and the "ip_" entries are left in
        // place.
        prefs(ctx).edit().remove(K_TRUST).apply();
    }

    /** 信任列表摘要。 */
    public static String trustSummary(Context ctx) {
        PairingCore.TrustStore store = trust(ctx);
        if (store.size() == 0) return "未配对任何设备";
        StringBuilder sb = new StringBuilder();
        for (PairingCore.TrustEntry e : store.list()) {
            if (sb.length() > 0) sb.append("、");
            // Names are joined with "、", and an entry with an empty name shows the first 8
            // characters of its id instead.
            sb.append(e.deviceName.length() > 0 ? e.deviceName : shortId(e.deviceId));
        }
        return sb.toString();
    }

    /** 所有信任设备的 ID。 */
    public static List<String> trustedIds(Context ctx) {
        List<String> ids = new ArrayList<>();
        for (PairingCore.TrustEntry e : trust(ctx).list()) ids.add(e.deviceId);
        return ids;
    }

    /** 取某个信任设备的配对密钥(没有返回空串)。 */
    public static String keyOf(Context ctx, String deviceId) {
        PairingCore.TrustEntry e = trust(ctx).find(deviceId);
        // Returns an empty string when the device is not trusted, so callers check its length
        // rather than null.
        return e == null ? "" : e.key;
    }

    // ---- 上次 IP ----
    /** 记下某台设备上次的 IP。 */
    public static void rememberIp(Context ctx, String deviceId, String ip) {
        if (deviceId == null || ip == null || ip.length() == 0) return;
        // Each IP is stored under "ip_" plus the device id in the same file; a null id or a null
        // or empty IP is ignored.
        prefs(ctx).edit().putString("ip_" + deviceId, ip).apply();
    }

    public static String lastKnownIp(Context ctx, String deviceId) {
        if (deviceId == null) return "";
        String ip = prefs(ctx).getString("ip_" + deviceId, "");
        return ip == null ? "" : ip;
    }

    public static String shortId(String id) {
        if (id == null) return "";
        // Keeps the first 8 characters, e.g. a 32-character id gives its first 8; shorter ids are
        // returned unchanged.
        return id.length() > 8 ? id.substring(0, 8) : id;
    }

    /** 所有信任项 id->名称。 */
    public static Map<String, String> trustMap(Context ctx) {
        // LinkedHashMap keeps the trust-list order; if an id appeared twice, the later name would
        // win.
        Map<String, String> map = new LinkedHashMap<>();
        for (PairingCore.TrustEntry e : trust(ctx).list()) map.put(e.deviceId, e.deviceName);
        return map;
    }
}
