/*
 * Pairing pieces shared by the TV and the phone end: a device identity with a random 32-hex id,
 * a trusted-peer entry holding that peer's pair key, an ordered trust store keyed by device id,
 * random pair keys and the 6-digit short code (SAS) both ends show so the user can compare them.
 */
package com.quiz.tv;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** 配对核心（纯 Java）：设备身份、信任项、信任列表、配对密钥与 6 位比对码。 */
public class PairingCore {
    private static final SecureRandom RNG = new SecureRandom();

    private PairingCore() {}

    /** 设备身份：id + 名称 + 种类（"tv" / "phone"） */
    public static class DeviceIdentity {
        public final String id, name, kind;

        public DeviceIdentity(String id, String name, String kind) {
            this.id = id; this.name = name; this.kind = kind;
        }

        /** 新设备 ID：32 位十六进制 */
        public static String newId() { return randomHex(16); }
    }

    /** 信任项：已配对设备及其配对密钥 */
    public static class TrustEntry {
        public final String deviceId, deviceName, key;
        public final long pairedAt;

        public TrustEntry(String deviceId, String deviceName, String key, long pairedAt) {
            this.deviceId = deviceId == null ? "" : deviceId;
            this.deviceName = deviceName == null ? "" : deviceName;
            this.key = key == null ? "" : key;
            this.pairedAt = pairedAt;
        }

        /** id 与密钥都不为空才有效 */
        public boolean valid() { return deviceId.length() > 0 && key.length() > 0; }
    }

    /** 有序信任列表，按设备 ID 唯一 */
    public static class TrustStore {
        private final List<TrustEntry> entries = new ArrayList<>();

        /** 加入；同 ID 已存在时原位替换 */
        public void put(TrustEntry e) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).deviceId.equals(e.deviceId)) { entries.set(i, e); return; }
            }
            entries.add(e);
        }

        public boolean remove(String deviceId) {
            TrustEntry e = find(deviceId);
            return e != null && entries.remove(e);
        }

        public TrustEntry find(String deviceId) {
            for (TrustEntry e : entries) if (e.deviceId.equals(deviceId)) return e;
            return null;
        }

        public List<TrustEntry> list() { return new ArrayList<>(entries); }

        public int size() { return entries.size(); }
    }

    /** 新配对密钥：64 位十六进制 */
    public static String newPairKey() { return randomHex(32); }

    /** 6 位比对码：配对密钥下对两端 ID（排序后）做 HMAC，取前 32 位对 1000000 取余 */
    public static String sas(String key, String idA, String idB) {
        String a = idA == null ? "" : idA, b = idB == null ? "" : idB;
        String text = a.compareTo(b) <= 0 ? a + "|" + b : b + "|" + a;
        long n = Long.parseLong(GxCrypto.hmacHex(key, text).substring(0, 8), 16);
        return String.format(Locale.ROOT, "%06d", n % 1000000L);
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RNG.nextBytes(b);
        return GxCrypto.hex(b);
    }
}
