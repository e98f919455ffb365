/*
 * 出题服务端的替身（stand-in），不是正式服务端：只供本机运行与测试，把 Config.server 指向它。
 *
 * 运行：java stubs/quiz-server/QuizServer.java PORT QUESTIONS.json CUSTOM.json [STORE.jsonl]
 *   PORT 为 0 时自选空闲端口；启动后打印 "QuizServer http://127.0.0.1:端口"。只绑定 127.0.0.1。
 *   QUESTIONS.json / CUSTOM.json：JSON 数组，每项一道题 {text, topic, options, answer_index[, subject, stage]}。
 *
 * 接口（与 QuizService / Config 的解析方式一致）：
 *   GET  /api/questions?subject&stage&level&count&difficulty → 题目数组 [...]：按题目自带的 subject / stage
 *        过滤（题目没带该字段则不限），随机抽取，最多 count 道。level、difficulty 只记录不过滤。
 *   GET  /api/custom/questions?count → {"questions":[...]}：第二个文件的前 count 道。
 *   GET  /api/config  → 200，最后一次 POST 的配置，没有则 {}。
 *   POST /api/config、POST /api/submit → {"ok":true}；正文打印到标准输出，给了 STORE 时追加一行
 *        {"path":..,"body":..} 到该文件。
 * 不用 JSON 库：题目文件的数组元素按原文透传，只取顶层的 subject / stage 数值做过滤。
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * main loads both files once into lists of raw element texts, and every request then reads those
 * lists while handle serves it; lastConfig is volatile and store appends lock the class. A filter
 * compares a question's top-level raw value with the parameter reparsed as an integer, so
 * subject=02 matches a question holding 2, but a quoted "2" or 2.0 never matches. A non-numeric
 * count gives 400, as does a non-numeric subject or stage once it meets a question holding that
 * field; a negative count yields an empty list. POST bodies have line breaks folded to spaces, so
 * each store record stays on one line.
 */
public class QuizServer {

    private static List<String> questions, custom;
    private static Path store;
    private static volatile String lastConfig = "{}";

    public static void main(String[] a) throws Exception {
        if (a.length < 3) {
            System.err.println("用法: java QuizServer.java PORT QUESTIONS.json CUSTOM.json [STORE.jsonl]");
            System.exit(2);
        }
        questions = parts(Files.readString(Paths.get(a[1])));
        custom = parts(Files.readString(Paths.get(a[2])));
        store = a.length > 3 ? Paths.get(a[3]) : null;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        s.createContext("/", QuizServer::handle);
        s.start();
        System.out.println("QuizServer http://127.0.0.1:" + s.getAddress().getPort()
                + " 题目 " + questions.size() + " 道，自定义 " + custom.size() + " 道");
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            System.out.println(method + " " + ex.getRequestURI());
            if ("GET".equals(method) && "/api/questions".equals(path)) {
                List<String> pick = new ArrayList<>();
                for (String e : questions) {
                    if (matches(e, "subject", q.get("subject")) && matches(e, "stage", q.get("stage"))) pick.add(e);
                }
                Collections.shuffle(pick);
                reply(ex, 200, "[" + String.join(",", pick.subList(0, Math.min(count(q, pick.size()), pick.size()))) + "]");
            } else if ("GET".equals(method) && "/api/custom/questions".equals(path)) {
                List<String> pick = custom.subList(0, Math.min(count(q, custom.size()), custom.size()));
                reply(ex, 200, "{\"questions\":[" + String.join(",", pick) + "]}");
            } else if ("GET".equals(method) && "/api/config".equals(path)) {
                reply(ex, 200, lastConfig);
            } else if ("POST".equals(method) && ("/api/config".equals(path) || "/api/submit".equals(path))) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim().replaceAll("[\r\n]+", " ");
                if (!body.startsWith("{") || !body.endsWith("}")) { reply(ex, 400, "{\"ok\":false,\"error\":\"body is not a JSON object\"}"); return; }
                System.out.println(path + " " + body);
                if ("/api/config".equals(path)) lastConfig = body;
                if (store != null) {
                    synchronized (QuizServer.class) {
                        Files.write(store, ("{\"path\":\"" + path + "\",\"body\":" + body + "}\n").getBytes(StandardCharsets.UTF_8),
                                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                }
                reply(ex, 200, "{\"ok\":true}");
            } else {
                reply(ex, 404, "{\"ok\":false,\"error\":\"not found\"}");
            }
        } catch (NumberFormatException e) {
            reply(ex, 400, "{\"ok\":false,\"error\":\"bad number\"}");
        } catch (Throwable t) {
            t.printStackTrace();
            reply(ex, 500, "{\"ok\":false}");
        }
    }

    /** count 缺省为全部；不是数字则抛 NumberFormatException（→ 400）。 */
    private static int count(Map<String, String> q, int all) {
        String c = q.get("count");
        return c == null ? all : Math.max(0, Integer.parseInt(c.trim()));
    }

    /** 题目没带该字段或请求没给该参数时不限；否则数值相等才算匹配。 */
    private static boolean matches(String element, String key, String want) {
        if (want == null) return true;
        String v = field(element, key);
        return v == null || v.equals(String.valueOf(Integer.parseInt(want.trim())));
    }

    /** 对象顶层某个键的原文值（去空白），没有则 null。 */
    private static String field(String object, String key) {
        for (String m : parts(object)) {
            if (!m.startsWith("\"" + key + "\"")) continue;
            String rest = m.substring(key.length() + 2).trim();
            if (rest.startsWith(":")) return rest.substring(1).trim();
        }
        return null;
    }

    /** 把 [...] 或 {...} 在顶层逗号处切开，返回各元素原文（字符串内与嵌套内的逗号不切）。 */
    private static List<String> parts(String text) {
        String s = text.trim();
        List<String> out = new ArrayList<>();
        if (s.length() < 2 || (s.charAt(0) != '[' && s.charAt(0) != '{')) throw new IllegalArgumentException("不是 JSON 数组/对象");
        int depth = 0, start = 1;
        boolean str = false;
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (str) {
                if (c == '\\') i++;
                else if (c == '"') str = false;
            } else if (c == '"') str = true;
            else if (c == '[' || c == '{') depth++;
            else if (c == ']' || c == '}') depth--;
            else if (c == ',' && depth == 0) { add(out, s.substring(start, i)); start = i + 1; }
        }
        if (str || depth != 0) throw new IllegalArgumentException("JSON 括号或引号不配对");
        add(out, s.substring(start, s.length() - 1));
        return out;
    }

    private static void add(List<String> out, String e) {
        if (e.trim().length() > 0) out.add(e.trim());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void reply(HttpExchange ex, int code, String body) {
        try {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            ex.close();
        }
    }

}
