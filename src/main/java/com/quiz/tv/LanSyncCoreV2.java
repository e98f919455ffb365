/*
 * The paired, signed form of LAN sync on top of LanSyncCore (discovery, beacon, the TCP line, bank
 * and config stay there). gx_pair_v1 makes a new pair key, asks the user to compare the 6-digit
 * code on the TV and on yes stores the phone as trusted. gx_sync_v2 carries a gx_sync_v1 text
 * signed with HMAC-SHA256 under the sender's pair key: bank and config go through
 * LanSyncCore.handlePayload, bank_mode to LanSyncCore.saveBankMode, schedule, tasks, the encrypted
 * password and progress go to their sinks. Anything else, an unsigned gx_sync_v1 included, is
 * refused and the reason is kept.
 */
package com.quiz.tv;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 局域网同步 V2：配对 + 签名同步（纯 Java）。 */
public class LanSyncCoreV2 extends LanSyncCore {
    /**
     * Type tag of a pairing request; handlePayload sends it to handlePair.
     */
    private static final String PAIR_TYPE = "gx_pair_v1";
    /**
     * Type tag of a signed sync envelope; handlePayload sends it to handleSigned. The gx_sync_v1
     * text sits inside such an envelope, in its "payload" field.
     */
    private static final String SYNC_V2_TYPE = "gx_sync_v2";

    /** 定时规则回调：{timed_duration_min, timed_enabled(0/1)} */
    public interface ScheduleSink { void applySchedule(Map<String, Integer> schedule); }
    /** 任务集合回调；返回是否已应用 */
    public interface TaskSink { boolean applyTasks(TaskSet incoming, List<Integer> ignoredTaskTypes); }
    /** 加密家长密码回调 */
    public interface PasswordSink { void applyEncryptedPassword(String deviceId, String ciphertextHex); }
    /** 任务进度回调 */
    public interface ProgressSink { void applyProgress(int taskType, boolean completed, long value); }
    /** 信任列表读写 */
    public interface TrustProvider { PairingCore.TrustStore load(); void save(PairingCore.TrustStore t); }
    /** 配对确认：电视端显示比对码，返回用户是否同意 */
    public interface PairConfirm { boolean confirm(String pid, String name, String sas); }

    /**
     * Mixed into the 6-digit comparison code and echoed in the pairing reply. The constructor
     * turns null into "", so both uses always see a string.
     */
    private final String tvId;
    /**
     * Each sink may be null. handleSigned then skips that part of the sync.
     */
    private final ScheduleSink scheduleSink;
    private final TaskSink taskSink;
    private final PasswordSink passwordSink;
    private final ProgressSink progressSink;
    private final TrustProvider trust;
    private final PairConfirm pairConfirm;

    /**
     * storageDir and configSink go to LanSyncCore unchanged. Everything else is kept here for
     * pairing and for the parts of a signed sync that the parent does not handle.
     */
    public LanSyncCoreV2(int port, String tvName, String tvVersion, String tvId, File storageDir,
                         ConfigSink configSink, ScheduleSink scheduleSink, TaskSink taskSink,
                         PasswordSink passwordSink, ProgressSink progressSink,
                         TrustProvider trust, PairConfirm pairConfirm) {
        super(port, tvName, tvVersion, storageDir, configSink);
        this.tvId = tvId != null ? tvId : "";
        this.scheduleSink = scheduleSink;
        this.taskSink = taskSink;
        this.passwordSink = passwordSink;
        this.progressSink = progressSink;
        this.trust = trust;
        this.pairConfirm = pairConfirm;
    }

    @Override
    public String handlePayload(String payload) {
        // Any throw from parsing or from handleSigned lands in the catch. So a malformed envelope,
        // or malformed inner text, is reported as "parse" and goes to lastError, not
        // lastRejectReason.
        try {
            Map<String, Object> root = MiniJson.asMap(MiniJson.parse(payload));
            String type = MiniJson.asString(root.get("type"), "");
            if (PAIR_TYPE.equals(type)) return handlePair(root);
            if (SYNC_V2_TYPE.equals(type)) return handleSigned(root);
            // A bare gx_sync_v1 is refused here. It only reaches the parent through handleSigned,
            // after the signature check.
            if (SYNC_TYPE.equals(type)) return reject("unsigned", "未签名的同步报文，已拒绝");
            return reject("bad_type", "未知报文类型: " + type);
        } catch (Throwable e) {
            status().lastError = "报文解析失败: " + e;
            return "{\"ok\":false,\"error\":\"parse\",\"ts\":" + System.currentTimeMillis() + "}";
        }
    }

    /** 配对：生成密钥与比对码，电视端确认后写入信任列表 */
    private String handlePair(Map<String, Object> root) {
        String pid = MiniJson.asString(root.get("device_id"), "");
        String name = MiniJson.asString(root.get("device_name"), "");
        // A fresh random key is made for every request, before validation. A rejected or repeated
        // request leaves no key behind.
        String key = PairingCore.newPairKey();
        PairingCore.TrustEntry entry = new PairingCore.TrustEntry(pid, name, key, System.currentTimeMillis());
        if (!entry.valid()) return reject("bad_request", "配对请求缺少设备 ID");
        String sas = PairingCore.sas(key, tvId, pid);
        // With no confirm callback, pairing is always refused. The entry is stored only after the
        // user says yes.
        if (pairConfirm == null || !pairConfirm.confirm(pid, name, sas))
            return reject("rejected", "配对被拒绝: " + name);
        // Load, add, save: the store is reread for each pairing, so entries saved elsewhere are
        // kept.
        PairingCore.TrustStore t = trust.load();
        t.put(entry);
        trust.save(t);
        // The phone gets the new key here. It is the key that handleSigned later looks up by the
        // phone's device_id to check that phone's signatures.
        return "{\"ok\":true,\"tv_id\":\"" + GxCrypto.jsonEscape(tvId)
                + "\",\"tv_name\":\"" + GxCrypto.jsonEscape(status().tvName)
                + "\",\"key\":\"" + key + "\",\"sas\":\"" + sas + "\"}";
    }

    /** 签名同步：验签后把内层 gx_sync_v1 交给父类（题库、配置），其余字段交给各回调 */
    private String handleSigned(Map<String, Object> root) throws Exception {
        String sender = MiniJson.asString(root.get("sender"), "");
        String text = MiniJson.asString(root.get("payload"), "");
        String sig = MiniJson.asString(root.get("sig"), "");
        // The sender id picks the pair key. An unknown or empty sender, or a missing trust
        // provider, ends in "unpaired".
        PairingCore.TrustEntry e = trust == null ? null : trust.load().find(sender);
        if (e == null) return reject("unpaired", "未配对的设备: " + sender);
        // The HMAC is taken over the payload string exactly as sent. isEqual compares the whole
        // length instead of stopping at the first mismatch. Since hmacHex returns lowercase hex, a
        // signature in uppercase hex fails.
        if (!MessageDigest.isEqual(GxCrypto.hmacHex(e.key, text).getBytes(StandardCharsets.UTF_8),
                sig.getBytes(StandardCharsets.UTF_8)))
            return reject("bad_sig", "签名校验失败: " + e.deviceName);

        // Bank and config go first. If the parent does not answer ok, its reply is returned and
        // none of the sinks below run.
        String reply = super.handlePayload(text);
        if (!reply.startsWith("{\"ok\":true")) return reply;
        Map<String, Object> in = MiniJson.asMap(MiniJson.parse(text));
        // This runs on every accepted signed sync. When bank_mode is missing, the value passed is
        // "".
        saveBankMode(storageDir, MiniJson.asString(in.get("bank_mode"), ""));   // custom / generated / both

        Map<String, Object> sch = MiniJson.asMap(in.get("schedule"));
        if (!sch.isEmpty() && scheduleSink != null) {
            Map<String, Integer> s = new LinkedHashMap<>();
            // A missing or negative duration is left out of the map; -1 only marks it as absent.
            // Example: {"timed_duration_min":"30","timed_enabled":"true"} becomes
            // {timed_duration_min=30, timed_enabled=1}.
            int min = MiniJson.asInt(sch.get("timed_duration_min"), -1);
            if (min >= 0) s.put("timed_duration_min", min);
            if (sch.containsKey("timed_enabled")) s.put("timed_enabled", bool(sch.get("timed_enabled")) ? 1 : 0);
            // A sink failure is only recorded. The reply below still reports the parent's success.
            try { scheduleSink.applySchedule(s); }
            catch (Throwable t) { status().lastError = "定时规则合并失败: " + t; }
        }

        Map<String, Object> tasks = MiniJson.asMap(in.get("tasks"));
        if (!tasks.isEmpty() && taskSink != null) {
            try {
                List<Integer> ignored = new ArrayList<>();
                // ignored starts empty; mergeTasks gets it together with the incoming tasks, and
                // applyTasks gets it too.
                TaskSet ts = SyncPayload.mergeTasks(tasks, true, ignored);
                if (ts == null || !taskSink.applyTasks(ts, ignored)) status().lastError = "任务集合未应用";
            } catch (Throwable t) { status().lastError = "任务集合合并失败: " + t; }
        }

        String pwd = MiniJson.asString(in.get("password"), "");
        if (pwd.length() > 0 && passwordSink != null) {
            // The ciphertext is filed under the sender's device id, the id that also chose the key
            // for the signature check.
            try { passwordSink.applyEncryptedPassword(sender, pwd); }
            catch (Throwable t) { status().lastError = "家长密码同步失败: " + t; }
        }

        // A missing or non-list progress gives an empty list, so the loop does nothing. Entries
        // with type 0 or below are skipped.
        List<Object> progress = MiniJson.asList(in.get("progress"));
        if (progressSink != null) {
            for (Object o : progress) {
                Map<String, Object> p = MiniJson.asMap(o);
                int type = MiniJson.asInt(p.get("type"), 0);
                if (type <= 0) continue;
                // value is read as a double and cut to a long, so "12.7" gives 12. A failing entry
                // records an error and the loop goes on.
                try { progressSink.applyProgress(type, bool(p.get("completed")), (long) MiniJson.asDouble(p.get("value"), 0)); }
                catch (Throwable t) { status().lastError = "任务进度同步失败: " + t; }
            }
        }
        return reply;
    }

    /**
     * Rejections fill lastRejectReason, while parse failures fill lastError. The reply carries
     * only the short code and a timestamp.
     */
    private String reject(String code, String reason) {
        status().lastRejectReason = reason;
        return "{\"ok\":false,\"error\":\"" + code + "\",\"ts\":" + System.currentTimeMillis() + "}";
    }

    /**
     * Booleans pass through. Numbers and numeric strings are true when their int part is nonzero,
     * so "1" is true and 0.5 truncates to 0, false. The string "true" is true; "yes" is false.
     */
    private static boolean bool(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        return MiniJson.asInt(o, 0) != 0 || "true".equals(o);
    }
}
