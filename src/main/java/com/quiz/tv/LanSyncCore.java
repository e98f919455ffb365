/*
 * Runs a LAN sync endpoint for the TV side of a quiz app: one UDP socket answers discovery probes,
 * a second sends a fixed beacon every few seconds, and a TCP server reads one JSON message per
 * connection. start() opens the three sockets and their threads, and stop() closes the sockets,
 * then interrupts and joins the threads so a later start cannot reuse stale ones. Each accepted
 * connection runs handleClient on its own thread. That method reads the message and hands it to
 * handlePayload, which filters the questions, persists them through writeBank with a
 * temp-file-then-rename step, and passes whitelisted config values to the ConfigSink. All threads
 * report into one shared Status object, and the static loaders read the stored bank and mode files
 * back.
 */
package com.quiz.tv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GX-PHONE 局域网桥接核心（无 android 依赖，纯 java.net / java.util）。
 *
 * 协议：
 *   1. UDP 单播探测：任一端发 "GX_DISCOVER_V1"，对端回 "GX_TV_OK_V1|<name>|<version>|<port>"
 *   2. UDP 广播信标：电视每 [BEACON_INTERVAL_MS] 向 255.255.255.255:[port] 广播 "GX_TV_BEACON_V1"，
 *      手机用 DatagramSocket 监听即可被动发现（无需知道 IP）
 *   3. TCP 单端口：手机连接 → 写 JSON 报文（\n 结尾） → 读电视回执（\n 结尾） → 关闭
 *      报文：{"type":"gx_sync_v1","sender":"...","ts":<ms>,"bank":{"updated":<sec>,"count":N,"questions":[...]},"config":{"interval_min":10,...}}
 *      回执：{"ok":true,"received":N,"ts":<ms>} 或 {"ok":false,"error":"...","ts":<ms>}
 *
 * 设计要点：
 *   - 仅覆盖纯 Java，无 android.* API；Android 侧通过 [Status] 拿到结果后再触发 UI
 *   - 所有 IO 异常统一吞掉并写入 [Status.lastError]，调用方永远不会因为监听线程崩溃
 *   - 强制 UTF-8 编解码（中文题库必须）
 */
public class LanSyncCore {

    /**
     * Used for the UDP listener, the beacon destination and the TCP server alike whenever the
     * constructor receives a port of zero or less.
     */
    public static final int    DEFAULT_PORT         = 8099;
    public static final String DISCOVER_REQ         = "GX_DISCOVER_V1";
    public static final String DISCOVER_RESP        = "GX_TV_OK_V1";
    public static final String BEACON               = "GX_TV_BEACON_V1";
    public static final String SYNC_TYPE            = "gx_sync_v1";
    /**
     * Pause after every beacon attempt, whether the send worked or failed.
     */
    public static final long   BEACON_INTERVAL_MS   = 3000L;
    /**
     * Both file names are resolved inside a storage directory; writes go first to the same name
     * with a ".tmp" suffix.
     */
    public static final String BANK_FILE            = "custom_bank.json";
    public static final String BANK_MODE_FILE       = "custom_bank_mode.txt";
    public static final String TV_VERSION           = "2.38";
    /** 单次报文字符上限；题库文件按它的 3 倍字节读取（UTF-8 每字符至多 3 字节） */
    private static final int   MAX_PAYLOAD_CHARS    = 8 * 1024 * 1024;

    /** 运行状态 */
    public static class Status {
        /**
         * Written by the listener and client threads and read through status(); each new failure
         * overwrites lastError, so only the most recent message survives.
         */
        public boolean udpRunning   = false;   // DISCOVER 回执监听是否运行
        public boolean tcpRunning   = false;   // 题库接收监听是否运行
        public int    port          = DEFAULT_PORT;
        public String tvName        = "";      // 设备名
        public String tvVersion     = TV_VERSION;
        /**
         * Reset to 0 by a sync that carries no valid questions, even when that sync still applies
         * config.
         */
        public int    lastBankCount = 0;       // 上次接收到的题库题数
        public long   lastSyncTs    = 0;       // 上次接收时间戳 ms
        public String lastError     = "";      // 上次错误描述，无错误时为空串
        public String lastRejectReason = "";   // 上次拒绝（未配对/签名错误等）的原因
    }

    private final int     port;
    private final String  tvName;
    private final String  tvVersion;
    protected final File  storageDir;
    /** 配置下发回调 */
    public interface ConfigSink {
        /** 接收解析出的配置增量 */
        void applyConfig(Map<String, Integer> updates);
    }
    /**
     * May be null, in which case handlePayload skips the config step.
     */
    private final ConfigSink configSink;

    /**
     * A single instance is handed out live by status(); callers see later updates in the same
     * object.
     */
    private final Status  status = new Status();
    /**
     * Loop condition of all three background threads; stop() clears it before closing the sockets,
     * so the exceptions raised by the closed sockets fail the "if (running)" guards and are not
     * recorded as errors.
     */
    private volatile boolean running = false;

    /**
     * The threads copy these fields into locals on each pass and stop when they find null, which
     * stop() sets after closing.
     */
    private DatagramSocket udpSock    = null;    // DISCOVER 回执
    private DatagramSocket beaconSock = null;    // BEACON 广播
    private ServerSocket   tcpSrv     = null;
    private Thread udpThread    = null;
    private Thread beaconThread = null;
    private Thread tcpThread    = null;

    /**
     * A null storageDir is accepted here; it only fails later in writeBank, which records the
     * error and rejects the sync with "save".
     */
    public LanSyncCore(int port, String tvName, String tvVersion, File storageDir, ConfigSink sink) {
        this.port       = port > 0 ? port : DEFAULT_PORT;
        this.tvName     = tvName   != null ? tvName   : "TV";
        this.tvVersion  = tvVersion != null ? tvVersion : TV_VERSION;
        this.storageDir = storageDir;
        this.configSink = sink;
        this.status.port        = this.port;
        this.status.tvName      = this.tvName;
        this.status.tvVersion   = this.tvVersion;
    }

    public Status status() { return status; }
    public boolean isRunning() { return running; }

    /* ================ 启停 ================ */

    public synchronized void start() {
        // A second start while running does nothing; the flag is set before the threads exist so
        // their loops do not exit at once.
        if (running) return;
        running = true;
        // Each start method records its own failure in lastError and returns without a thread, so
        // TCP can still run if the UDP bind fails; a later failure overwrites the earlier message.
        startUdp();
        startBeacon();
        startTcp();
    }

    public synchronized void stop() {
        // Order matters: clear the flag, close the sockets to unblock receive() and accept(), then
        // interrupt and join.
        running = false;
        try { if (udpSock    != null) udpSock   .close(); } catch (Throwable ignore) {}
        try { if (beaconSock != null) beaconSock.close(); } catch (Throwable ignore) {}
        try { if (tcpSrv     != null) tcpSrv    .close(); } catch (Throwable ignore) {}
        udpSock = null; beaconSock = null; tcpSrv = null;
        // 等旧线程退出，免得紧接着的 start 让它们看到 running=true 又用上新 socket
        for (Thread t : new Thread[] { udpThread, beaconThread, tcpThread }) {
            // Joins wait without a timeout; the beacon thread leaves its sleep through the
            // interrupt. Per-connection client threads are not tracked here and finish on their
            // own.
            if (t != null) { t.interrupt(); try { t.join(); } catch (InterruptedException ignore) {} }
        }
        status.udpRunning = false;
        status.tcpRunning = false;
    }

    /* ================ UDP ================ */

    private void startUdp() {
        try {
            // Created unbound so that address reuse can be enabled before bind(), which is when
            // the option takes effect; it binds on the wildcard address.
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(port));
            s.setBroadcast(true);
            udpSock = s;
            status.udpRunning = true;
        } catch (Throwable e) {
            status.lastError = "UDP 监听失败: " + e;
            return;
        }
        udpThread = new Thread(new Runnable() {
            @Override public void run() {
                // Datagrams longer than 1024 bytes are cut off, and contains() means any datagram
                // with the probe text anywhere in it gets a reply.
                byte[] buf = new byte[1024];
                while (running) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        // After stop() closes the socket, receive() throws, the guard skips the
                        // error, and the null check or loop condition ends the thread.
                        DatagramSocket s = udpSock;
                        if (s == null) break;
                        s.receive(p);
                        String msg = new String(p.getData(), 0, p.getLength(), "UTF-8");
                        if (msg.contains(DISCOVER_REQ)) {
                            // With the default name and port the reply reads
                            // "GX_TV_OK_V1|TV|<tvVersion>|8099", sent back to the probe's source
                            // address and port.
                            String reply = DISCOVER_RESP + "|" + tvName + "|" + tvVersion + "|" + port;
                            byte[] rep = reply.getBytes("UTF-8");
                            DatagramPacket rp = new DatagramPacket(rep, rep.length,
                                p.getAddress(), p.getPort());
                            // 不重试
                            s.send(rp);
                        }
                    } catch (Throwable e) {
                        // A failure in one iteration does not end the loop; the thread keeps
                        // receiving while running is true.
                        if (running) status.lastError = "UDP 接收异常: " + e;
                    }
                }
            }
        }, "gx-udp");
        udpThread.setDaemon(true);
        udpThread.start();
    }

    private void startBeacon() {
        try {
            // Bound to an ephemeral port so it never competes with udpSock, which holds the shared
            // port.
            DatagramSocket s = new DatagramSocket();   // 临时发送 socket，绑定随机端口
            s.setBroadcast(true);
            beaconSock = s;
        } catch (Throwable e) {
            status.lastError = "广播 socket 创建失败: " + e;
            return;
        }
        beaconThread = new Thread(new Runnable() {
            @Override public void run() {
                // Encoded once; every iteration resends the same bytes.
                byte[] data = BEACON.getBytes(Charset.forName("UTF-8"));
                while (running) {
                    try {
                        DatagramSocket s = beaconSock;
                        if (s == null) break;
                        // The target host is read from the "quiz.beacon.host" system property on
                        // each send, falling back to the limited broadcast address; if the beacon
                        // reaches this device's own UDP listener it draws no reply because it
                        // lacks DISCOVER_REQ.
                        DatagramPacket p = new DatagramPacket(data, data.length,
                            InetAddress.getByName(System.getProperty("quiz.beacon.host", "255.255.255.255")), port);
                        s.send(p);
                    } catch (Throwable e) {
                        if (running) status.lastError = "广播失败: " + e;
                    }
                    // The interrupt from stop() wakes the sleep and breaks the loop.
                    try { Thread.sleep(BEACON_INTERVAL_MS); }
                    catch (Throwable ignore) { break; }
                }
            }
        }, "gx-beacon");
        beaconThread.setDaemon(true);
        beaconThread.start();
    }

    /* ================ TCP ================ */

    private void startTcp() {
        try {
            // Bound without address reuse; a failure here leaves TCP off while UDP may keep
            // running.
            tcpSrv = new ServerSocket(port);
            status.tcpRunning = true;
        } catch (Throwable e) {
            status.lastError = "TCP 监听失败（端口可能被占用）: " + e;
            return;
        }
        tcpThread = new Thread(new Runnable() {
            @Override public void run() {
                while (running) {
                    Socket sock;
                    try {
                        ServerSocket s = tcpSrv;
                        if (s == null) break;
                        sock = s.accept();
                    } catch (Throwable e) {
                        if (running) status.lastError = "TCP 接收异常: " + e;
                        // After stop() closes the server, accept() throws, and the loop condition
                        // then ends the thread.
                        continue;
                    }
                    // 每连接独立线程处理，避免阻塞后续连接
                    final Socket fsock = sock;
                    // One daemon thread per connection, so a slow client does not delay the next
                    // accept().
                    Thread t = new Thread(new Runnable() {
                        @Override public void run() { handleClient(fsock); }
                    }, "gx-tcp-client");
                    t.setDaemon(true);
                    t.start();
                }
            }
        }, "gx-tcp");
        tcpThread.setDaemon(true);
        tcpThread.start();
    }

    private void handleClient(Socket sock) {
        try {
            // The 10-second limit applies to each blocking read, not to the whole message.
            sock.setSoTimeout(10_000);
            BufferedReader rd = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            char[] cbuf = new char[1024];

            /* 边读边扫描，JSON 闭合（或换行）即停：
             *   - 维护 depth（跳过字符串内的括号）
             *   - 遇到 \n 立即停止读取
             *   - 完整闭合 depth == 0 && sawOpenBrace → 停止读取
             *   SO_TIMEOUT 仍作为兜底。
             */
            boolean inStr = false, esc = false;
            // Braces and brackets share one counter, and characters inside string literals are
            // ignored by it.
            int depth = 0;
            boolean sawOpenBrace = false;
            boolean tooLarge = false;
            int n;
            // The loop also ends when read() reports end of stream.
            scanning:
            while ((n = rd.read(cbuf)) > 0) {
                // Checked before appending, so the limit covers everything kept; e.g. with
                // 8,388,000 chars held, a further 1024-char chunk exceeds 8,388,608 and stops
                // reading with too_large.
                if (sb.length() + n > MAX_PAYLOAD_CHARS) { tooLarge = true; break scanning; }
                sb.append(cbuf, 0, n);
                for (int i = 0; i < n; i++) {
                    char c = cbuf[i];
                    // Inside a string a backslash marks the next char as escaped, so \" does not
                    // end the string.
                    if (inStr) {
                        if (esc) esc = false;
                        else if (c == '\\') esc = true;
                        else if (c == '"') inStr = false;
                        continue;
                    }
                    if      (c == '"')            inStr = true;
                    else if (c == '{' || c == '[') { depth++; sawOpenBrace = true; }
                    else if (c == '}' || c == ']') { depth--; }
                    // A newline outside a string ends reading at once; any text after it in the
                    // same chunk is still in sb and becomes part of the payload.
                    if (c == '\n')                  { depth = -1; break scanning; }
                }
                // Catches a newline anywhere in the text read so far, including one inside a
                // string literal, which the character loop skips.
                if (sb.indexOf("\n") >= 0) break scanning;
                // For {"a":[1]} depth runs 1, 2, 1, 0 and reading stops without waiting for
                // newline or EOF; sawOpenBrace keeps leading whitespace, where depth is also 0,
                // from ending it early.
                if (sawOpenBrace && depth == 0) break scanning;  // 完整闭合
            }
            // trim() drops the trailing newline and surrounding whitespace before the empty check.
            String payload = tooLarge ? "" : sb.toString().trim();
            sb.setLength(0);
            String reply;
            if (tooLarge) {
                status.lastError = "报文过大";
                reply = "{\"ok\":false,\"error\":\"too_large\",\"ts\":" + nowMs() + "}";
            } else if (payload.length() == 0) {
                reply = "{\"ok\":false,\"error\":\"empty\",\"ts\":" + nowMs() + "}";
            } else {
                reply = handlePayload(payload);
            }
            // The reply always ends in a newline, matching the protocol's line framing.
            OutputStream os = sock.getOutputStream();
            os.write((reply + "\n").getBytes("UTF-8"));
            os.flush();
        } catch (SocketTimeoutException te) {
            // 手机端在10s内没发完数据，记录超时便于诊断
            try { status.lastError = "手机端读取超时"; } catch (Throwable ignore) {}
        } catch (Throwable e) {
            try { status.lastError = "TCP 处理异常: " + e; } catch (Throwable ignore) {}
        } finally {
            // The socket is closed on every path, including timeout, where no reply is written.
            try { sock.close(); } catch (Throwable ignore) {}
        }
    }

    /* ================ 报文解析 ================ */

    /**
     * 解析手机推送的 JSON 报文，写入存储目录，更新状态并返回回执字符串。
     */
    public String handlePayload(String payload) {
        try {
            // Any Throwable raised while parsing or reading fields lands in the outer catch and
            // yields the "parse" reply.
            Map<String, Object> root = MiniJson.asMap(MiniJson.parse(payload));

            String type = MiniJson.asString(root.get("type"), "");
            // The type must match exactly before anything is stored or applied.
            if (!SYNC_TYPE.equals(type))
                return "{\"ok\":false,\"error\":\"bad_type\",\"ts\":" + nowMs() + "}";

            Map<String, Object> bank = MiniJson.asMap(root.get("bank"));
            List<Object> questions = MiniJson.asList(bank.get("questions"));
            List<Object> normalized = new ArrayList<Object>();
            int count = 0;
            // Keeps a question only with non-empty text, at least two options and an in-range
            // answer_index; e.g. three options with answer_index 3 is dropped.
            for (int i = 0; i < questions.size(); i++) {
                Object qobj = questions.get(i);
                if (!(qobj instanceof Map)) continue;
                Map<String, Object> q = MiniJson.asMap(qobj);
                String text = MiniJson.asString(q.get("text"), "");
                List<Object> opts = MiniJson.asList(q.get("options"));
                int ai = MiniJson.asInt(q.get("answer_index"), -1);
                if (text.length() == 0 || opts.size() < 2 || ai < 0 || ai >= opts.size()) continue;
                // The parsed map itself is kept; writeBank later rebuilds it field by field
                // through questionToJson.
                normalized.add(q);
            }
            // With no valid questions the stored bank is left untouched and the reply is still ok
            // with received 0; config is applied either way.
            if (!normalized.isEmpty()) {
                double updated = MiniJson.asDouble(bank.get("updated"), 0.0);
                // A failed save returns before config is applied or lastSyncTs changes.
                if (!writeBank(normalized, updated))   // 题库没存下：回执失败，原因见 lastError
                    return "{\"ok\":false,\"error\":\"save\",\"ts\":" + nowMs() + "}";
                count = normalized.size();
            }

            // 配置增量合并（如有）
            Map<String, Object> cfg = MiniJson.asMap(root.get("config"));
            Map<String, Integer> merged = mergeConfig(cfg);
            if (!merged.isEmpty() && configSink != null) {
                // A failure inside the sink is recorded, but the reply stays ok.
                try { configSink.applyConfig(merged); }
                catch (Throwable e) { status.lastError = "配置合并失败: " + e; }
            }

            status.lastBankCount = count;
            // The same timestamp goes into Status and the reply's ts field.
            status.lastSyncTs = nowMs();
            return "{\"ok\":true,\"received\":" + count + ",\"ts\":" + status.lastSyncTs + "}";
        } catch (Throwable e) {
            status.lastError = "报文解析失败: " + e;
            return "{\"ok\":false,\"error\":\"parse\",\"ts\":" + nowMs() + "}";
        }
    }

    /** 把手机传来的 [config] 段映射为字段名 → int；不在白名单或越界的字段忽略 */
    public static Map<String, Integer> mergeConfig(Map<String, Object> cfg) {
        // Insertion order of accepted keys is kept for the sink.
        Map<String, Integer> out = new LinkedHashMap<String, Integer>();
        if (cfg == null || cfg.isEmpty()) return out;
        // interval_min accepts 0 to 1440 inclusive, the only key where 0 is valid; the -1 fallback
        // lies outside every range, so a missing or unconvertible value is dropped. Example:
        // {"interval_min":30,"level":40} yields {interval_min=30}.
        if (cfg.containsKey("interval_min") && MiniJson.asInt(cfg.get("interval_min"), -1) >= 0
                && MiniJson.asInt(cfg.get("interval_min"), -1) <= 1440) {
            out.put("interval_min", MiniJson.asInt(cfg.get("interval_min"), 0));
        }
        if (cfg.containsKey("pass_required")) {
            int v = MiniJson.asInt(cfg.get("pass_required"), -1);
            // pass_required and question_count take 1–20; level 1–27, stage 1–4, subject and
            // difficulty 1–5.
            if (v >= 1 && v <= 20) out.put("pass_required", v);
        }
        if (cfg.containsKey("question_count")) {
            int v = MiniJson.asInt(cfg.get("question_count"), -1);
            if (v >= 1 && v <= 20) out.put("question_count", v);
        }
        if (cfg.containsKey("level")) {
            int v = MiniJson.asInt(cfg.get("level"), -1);
            if (v >= 1 && v <= 27) out.put("level", v);
        }
        if (cfg.containsKey("stage")) {
            int v = MiniJson.asInt(cfg.get("stage"), -1);
            if (v >= 1 && v <= 4) out.put("stage", v);
        }
        if (cfg.containsKey("subject")) {
            int v = MiniJson.asInt(cfg.get("subject"), -1);
            if (v >= 1 && v <= 5) out.put("subject", v);
        }
        if (cfg.containsKey("difficulty")) {
            int v = MiniJson.asInt(cfg.get("difficulty"), -1);
            if (v >= 1 && v <= 5) out.put("difficulty", v);
        }
        return out;
    }

    /* ================ 落盘 ================ */

    /** 返回题库文件是否已写好（失败原因写入 lastError） */
    private synchronized boolean writeBank(List<Object> questions, double updated) {
        // The method is synchronized on this instance, so two client threads never write the
        // shared .tmp file at the same time.
        if (storageDir == null) { status.lastError = "未设置题库存储目录"; return false; }
        try {
            if (!storageDir.exists()) {
                if (!storageDir.mkdirs()) {
                    status.lastError = "无法创建目录: " + storageDir;
                    return false;
                }
            }
            File tmp = new File(storageDir, BANK_FILE + ".tmp");
            File dst = new File(storageDir, BANK_FILE);
            // 手工拼 JSON，先写临时文件再改名
            StringBuilder sb = new StringBuilder();
            // updated is appended as a double, so 1700000000 is written as 1.7E9 and a missing
            // value as 0.0.
            sb.append("{\"updated\":").append(updated).append(",\"count\":")
              .append(questions.size()).append(",\"questions\":[");
            for (int i = 0; i < questions.size(); i++) {
                if (i > 0) sb.append(",");
                // Only the fields that questionToJson knows are persisted; any other keys from the
                // phone are dropped.
                sb.append(questionToJson(MiniJson.asMap(questions.get(i))));
            }
            sb.append("]}");
            // Syncing the temp file to disk before the rename means an interrupted write leaves
            // the previous bank file as it was.
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(sb.toString().getBytes("UTF-8"));
                fos.flush();
                fos.getFD().sync();
            } finally { fos.close(); }
            // A failed delete is only recorded; the rename is still tried, and only its failure
            // makes the method return false.
            if (dst.exists()) {
                if (!dst.delete()) {
                    status.lastError = "旧题库文件删除失败";
                }
            }
            if (!tmp.renameTo(dst)) {
                status.lastError = "题库文件改名失败";
                return false;
            }
            return true;
        } catch (Throwable e) {
            status.lastError = "题库写入失败: " + e;
            return false;
        }
    }

    /**
     * Writes a fixed field set: id, text, options, note, subject, stage and level as escaped
     * strings (empty when absent), answer_index as an int (fallback -1) and difficulty as an int
     * (fallback 0).
     */
    private static String questionToJson(Map<String, Object> q) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"id\":\"").append(MiniJson.escape(MiniJson.asString(q.get("id"), ""))).append("\",");
        sb.append("\"text\":\"").append(MiniJson.escape(MiniJson.asString(q.get("text"), ""))).append("\",");
        sb.append("\"options\":[");
        List<Object> opts = MiniJson.asList(q.get("options"));
        for (int i = 0; i < opts.size(); i++) {
            if (i > 0) sb.append(",");
            // Each option goes through asString with an empty-string fallback before escaping.
            sb.append("\"").append(MiniJson.escape(MiniJson.asString(opts.get(i), ""))).append("\"");
        }
        sb.append("],");
        sb.append("\"answer_index\":").append(MiniJson.asInt(q.get("answer_index"), -1)).append(",");
        sb.append("\"note\":\"").append(MiniJson.escape(MiniJson.asString(q.get("note"), ""))).append("\",");
        sb.append("\"subject\":\"").append(MiniJson.escape(MiniJson.asString(q.get("subject"), ""))).append("\",");
        sb.append("\"stage\":\"").append(MiniJson.escape(MiniJson.asString(q.get("stage"), ""))).append("\",");
        sb.append("\"level\":\"").append(MiniJson.escape(MiniJson.asString(q.get("level"), ""))).append("\",");
        sb.append("\"difficulty\":").append(MiniJson.asInt(q.get("difficulty"), 0));
        sb.append("}");
        return sb.toString();
    }

    private static long nowMs() { return System.currentTimeMillis(); }

    /* ================ 自定义错题库读取 ================ */

    /**
     * 读取 custom_bank.json，把每道题归一化为 Map 结构：
     *   {text, options, answer_index, topic, grade, note, subject, stage}
     *
     * 输入：题库文件位于 [dir]/custom_bank.json，由手机端通过 LanSyncCore 写入。
     * 错误/缺文件返回空列表（不抛出）。Android 调用方应在主线程外调用以避免 IO 卡顿。
     */
    public static List<Map<String, Object>> loadBankQuestions(File dir) {
        // A null dir, a missing file or a read error gives an empty list instead of an exception.
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        if (dir == null) return out;
        File f = new File(dir, BANK_FILE);
        if (!f.exists() || !f.isFile()) return out;
        String json;
        try {
            // Reads at most 3 × MAX_PAYLOAD_CHARS bytes (25,165,824); the min keeps the value
            // within int range before the cast.
            int len = (int) Math.min(f.length(), 3L * MAX_PAYLOAD_CHARS);   // 24MB 上限
            byte[] buf = new byte[len];
            FileInputStream fis = new FileInputStream(f);
            try {
                int n = 0, off = 0;
                // Reads until the buffer is full or end of stream; an empty file gives len 0, so
                // read() returns 0 and the loop stops.
                while ((n = fis.read(buf, off, len - off)) > 0) {
                    off += n;
                    if (off >= len) break;
                }
                json = new String(buf, 0, off, "UTF-8");
            } finally { fis.close(); }
        } catch (Throwable e) {
            return out;
        }
        try {
            // An exception from parse gives an empty list, while one raised later in the loop
            // keeps the questions already added.
            Map<String, Object> root = MiniJson.asMap(MiniJson.parse(json));
            List<Object> qs = MiniJson.asList(root.get("questions"));
            for (int i = 0; i < qs.size(); i++) {
                Object qo = qs.get(i);
                if (!(qo instanceof Map)) continue;
                Map<String, Object> q = MiniJson.asMap(qo);
                // Questions that fail normalizeQuestion come back as null and are skipped.
                Map<String, Object> mapped = normalizeQuestion(q);
                if (mapped != null) out.add(mapped);
            }
        } catch (Throwable e) {
            return out;   // 解析失败：静默返回已读取部分
        }
        return out;
    }

    /**
     * 读出题库模式："custom"（默认）、"generated" 或 "both"。
     * 缺失/读取失败/无法识别时返回 "custom"。
     */
    public static String loadBankMode(File dir) {
        if (dir == null) return "custom";
        try {
            File f = new File(dir, BANK_MODE_FILE);
            if (!f.exists() || !f.isFile()) return "custom";
            FileInputStream fis = new FileInputStream(f);
            try {
                // A single read of up to 64 bytes; the trimmed text must match one of the three
                // modes exactly, case included.
                byte[] buf = new byte[64];
                int n = fis.read(buf);
                if (n <= 0) return "custom";
                String t = new String(buf, 0, n, "UTF-8").trim();
                if (t.equals("generated") || t.equals("both") || t.equals("custom")) return t;
                return "custom";
            } finally { fis.close(); }
        } catch (Throwable e) { return "custom"; }
    }

    /** 写本地题库模式；仅接受 "custom" / "generated" / "both"。 */
    public static synchronized void saveBankMode(File dir, String mode) {
        // Invalid arguments are ignored silently, and so are all IO failures below.
        if (dir == null || mode == null || mode.length() == 0) return;
        if (!mode.equals("custom") && !mode.equals("generated") && !mode.equals("both")) return;
        try {
            // Same temp, sync and rename steps as writeBank, but locked on the class instead of an
            // instance.
            if (!dir.exists() && !dir.mkdirs()) return;
            File tmp = new File(dir, BANK_MODE_FILE + ".tmp");
            File dst = new File(dir, BANK_MODE_FILE);
            FileOutputStream fos = new FileOutputStream(tmp);
            try { fos.write(mode.getBytes("UTF-8")); fos.flush(); fos.getFD().sync(); }
            finally { fos.close(); }
            // If the old file cannot be deleted, the method returns and keeps it; the temp file
            // stays behind and the rename result is not checked.
            if (dst.exists()) { if (!dst.delete()) return; }
            tmp.renameTo(dst);
        } catch (Throwable ignore) {}
    }

    /**
     * Unlike the upload filter, text is trimmed here, so whitespace-only text accepted by
     * handlePayload is dropped on load. Example: {"text":" Q
     * ","options":["a","b","c"],"answer_index":2,"level":"3"} gives text "Q", the default topic
     * label and grade "3".
     */
    public static Map<String, Object> normalizeQuestion(Map<String, Object> q) {
        if (q == null) return null;
        String text = MiniJson.asString(q.get("text"), "").trim();
        if (text.length() == 0) return null;
        // Each option is converted to a string, with "" when conversion falls back, so the list
        // size matches the raw one.
        List<Object> rawOpts = MiniJson.asList(q.get("options"));
        List<Object> opts = new ArrayList<Object>();
        for (int i = 0; i < rawOpts.size(); i++) {
            opts.add(MiniJson.asString(rawOpts.get(i), ""));
        }
        if (opts.size() < 2) return null;
        int ai = MiniJson.asInt(q.get("answer_index"), -1);
        if (ai < 0 || ai >= opts.size()) return null;
        String topic = MiniJson.asString(q.get("topic"), "");
        // Topic falls back from topic to subject to a fixed label; blank checks use trim(), but
        // the value is stored untrimmed.
        if (topic.trim().length() == 0) topic = MiniJson.asString(q.get("subject"), "");
        if (topic.trim().length() == 0) topic = "自定义错题";
        String grade = MiniJson.asString(q.get("grade"), "");
        // grade falls back to level and may end up empty, since no further default exists.
        if (grade.trim().length() == 0) grade = MiniJson.asString(q.get("level"), "");
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("text", text);
        out.put("options", opts);
        out.put("answer_index", ai);
        out.put("topic", topic);
        out.put("grade", grade);
        out.put("note", MiniJson.asString(q.get("note"), ""));
        // subject and stage are stored as ints with 0 as the fallback, alongside the string-valued
        // topic built above.
        out.put("subject", MiniJson.asInt(q.get("subject"), 0));
        out.put("stage", MiniJson.asInt(q.get("stage"), 0));
        return out;
    }
}
