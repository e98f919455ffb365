/*
 * Stand-in for the parent's phone app (not part of the TV app): the phone end of LAN discovery,
 * pairing and signed sync, as LanSyncCore / LanSyncCoreV2 speak it.
 *
 * Uses the project's compiled pure-Java classes (MiniJson, GxCrypto, PairingCore, LanSyncCore,
 * SyncPayload). From /work/main, after the classes are built into target/classes:
 *   java -cp target/classes stubs/phone/Phone.java discover [host]
 *   java -cp target/classes stubs/phone/Phone.java pair [host]
 *   java -cp target/classes stubs/phone/Phone.java push stubs/phone/sample-push.json [host]
 * host defaults to 127.0.0.1 (a broadcast address works for discover); the TV port is 8099.
 * Option (system property, before the file name): -Dstate=stubs/phone/.state (paired TV id, key
 * and this phone's id).
 *
 * discover: sends "GX_DISCOVER_V1" over UDP and prints every reply that comes within 3 s.
 * pair:     sends {"type":"gx_pair_v1",device_id,device_name} over TCP, waits (up to 90 s) while the
 *           TV asks for confirmation, checks and prints the 6-digit code, keeps the key in the state.
 * push:     FILE holds bank, bank_mode, config, schedule, tasks, a plain password and progress; the
 *           password is encrypted with the pair key, the gx_sync_v1 text is signed and sent inside
 *           gx_sync_v2.
 */
import com.quiz.tv.GxCrypto;
import com.quiz.tv.LanSyncCore;
import com.quiz.tv.MiniJson;
import com.quiz.tv.PairingCore;
import com.quiz.tv.SyncPayload;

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
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class Phone {
    static final int PORT = LanSyncCore.DEFAULT_PORT;
    static final File STATE = new File(System.getProperty("state", "stubs/phone/.state"));

    public static void main(String[] a) throws Exception {
        String cmd = a.length > 0 ? a[0] : "";
        if (cmd.equals("discover")) discover(host(a, 1));
        else if (cmd.equals("pair")) pair(host(a, 1));
        else if (cmd.equals("push") && a.length > 1) push(new File(a[1]), host(a, 2));
        else { System.err.println("用法: discover [host] | pair [host] | push FILE [host]"); System.exit(2); }
    }

    static String host(String[] a, int i) {
        return a.length > i ? a[i] : "127.0.0.1";
    }

    static void discover(String host) throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            s.setBroadcast(true);
            byte[] req = LanSyncCore.DISCOVER_REQ.getBytes(StandardCharsets.UTF_8);
            s.send(new DatagramPacket(req, req.length, InetAddress.getByName(host), PORT));
            long end = System.currentTimeMillis() + 3000L;
            byte[] buf = new byte[1024];
            int n = 0;
            while (System.currentTimeMillis() < end) {
                s.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try { s.receive(p); } catch (SocketTimeoutException e) { break; }
                n++;
                System.out.println(p.getAddress().getHostAddress() + " " + new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
            }
            if (n == 0) System.out.println("没有电视应答 (" + host + ":" + PORT + ")");
        }
    }

    static void pair(String host) throws Exception {
        Properties st = load();
        String me = st.getProperty("phone_id", "");
        if (me.length() != 32) me = PairingCore.DeviceIdentity.newId();
        String name = st.getProperty("phone_name", "家长手机");
        System.out.println("配对请求已发送，请在电视上核对比对码并确认…");
        String reply = send(host, "{\"type\":\"gx_pair_v1\",\"device_id\":\"" + me
                + "\",\"device_name\":\"" + MiniJson.escape(name) + "\"}", 90_000);
        System.out.println("电视回执: " + reply);
        Map<String, Object> r = MiniJson.asMap(MiniJson.parse(reply));
        if (!Boolean.TRUE.equals(r.get("ok"))) { System.exit(1); }
        String tvId = MiniJson.asString(r.get("tv_id"), ""), key = MiniJson.asString(r.get("key"), "");
        String sas = PairingCore.sas(key, tvId, me);
        System.out.println("比对码 SAS: " + sas + (sas.equals(r.get("sas")) ? "（与电视一致）" : "（与电视不一致: " + r.get("sas") + "）"));
        st.setProperty("phone_id", me);
        st.setProperty("phone_name", name);
        st.setProperty("tv_id", tvId);
        st.setProperty("tv_name", MiniJson.asString(r.get("tv_name"), ""));
        st.setProperty("key", key);
        try (OutputStream os = new FileOutputStream(STATE)) { st.store(os, "phone stub pairing state"); }
        System.out.println("已保存到 " + STATE);
    }

    static void push(File f, String host) throws Exception {
        Properties st = load();
        String me = st.getProperty("phone_id", ""), key = st.getProperty("key", "");
        if (key.length() == 0) { System.err.println("尚未配对（" + STATE + " 中没有密钥），先运行 pair"); System.exit(1); }
        Map<String, Object> in = MiniJson.asMap(MiniJson.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("type", LanSyncCore.SYNC_TYPE);
        msg.put("sender", me);
        msg.put("ts", System.currentTimeMillis());
        for (String k : new String[] {"bank", "bank_mode", "config", "schedule", "tasks", "progress"})
            if (in.containsKey(k)) msg.put(k, in.get(k));
        String pwd = MiniJson.asString(in.get("password"), "");
        if (pwd.length() > 0) msg.put("password", GxCrypto.encryptHex(key, pwd));
        String text = SyncPayload.mapToJson(msg);
        String sig = GxCrypto.hmacHex(key, text);
        String reply = send(host, "{\"type\":\"gx_sync_v2\",\"sender\":\"" + me + "\",\"payload\":\""
                + MiniJson.escape(text) + "\",\"sig\":\"" + sig + "\"}", 30_000);
        System.out.println("电视回执: " + reply);
    }

    /** 一次 TCP 往返：写一行 JSON，读一行回执 */
    static String send(String host, String line, int timeoutMs) throws Exception {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, PORT), 5000);
            s.setSoTimeout(timeoutMs);
            s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
            String r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            return r == null ? "" : r;
        }
    }

    static Properties load() throws Exception {
        Properties p = new Properties();
        if (STATE.isFile()) try (FileInputStream in = new FileInputStream(STATE)) { p.load(in); }
        return p;
    }
}
