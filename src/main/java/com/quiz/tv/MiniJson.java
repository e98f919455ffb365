/*
 * A small JSON reader and value helpers with no android dependency. parse turns text into
 * LinkedHashMap, ArrayList, String, Long or Double, Boolean or null, and throws
 * IllegalArgumentException on malformed text, trailing text included. The as* helpers read loosely
 * typed values with a fallback: asMap and asList never return null, asInt and asDouble accept
 * numbers and numeric strings, and asString prints whole numbers without ".0". escape produces a
 * JSON string body.
 */
package com.quiz.tv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 极简 JSON 解析与取值工具（纯 Java）。 */
public final class MiniJson {
    /**
     * One instance per parse call. i is the read cursor and only moves forward.
     */
    private final String s;
    private int i;

    private MiniJson(String s) { this.s = s; }

    /** 解析 JSON 文本；格式错误时抛 IllegalArgumentException。 */
    public static Object parse(String text) {
        if (text == null) throw new IllegalArgumentException("null json");
        MiniJson p = new MiniJson(text);
        // Whitespace after the value is allowed. Anything else left over fails, so "{} " parses
        // but "{} x" throws.
        Object v = p.value();
        p.ws();
        if (p.i < text.length()) throw p.err("多余内容");
        return v;
    }

    /**
     * The message carries the cursor position where reading stopped.
     */
    private IllegalArgumentException err(String m) {
        return new IllegalArgumentException("JSON " + m + " @" + i);
    }

    /**
     * Character.isWhitespace accepts more than the four JSON whitespace characters.
     */
    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    /**
     * Throwing at the end of the text is what stops the object, array and string loops on
     * truncated input.
     */
    private char next() {
        if (i >= s.length()) throw err("意外结束");
        return s.charAt(i++);
    }

    /**
     * Only the exact literal passes: "tru" fails here. "trueX" passes this step but fails at the
     * next comma check or at the trailing-text check.
     */
    private void expect(String w) {
        if (!s.startsWith(w, i)) throw err("非法字面量");
        i += w.length();
    }

    /**
     * The first non-blank character alone picks the reader. Each reader then checks the rest.
     */
    private Object value() {
        ws();
        if (i >= s.length()) throw err("意外结束");
        char c = s.charAt(i);
        switch (c) {
            case '{': return object();
            case '[': return array();
            case '"': return string();
            case 't': expect("true"); return Boolean.TRUE;
            case 'f': expect("false"); return Boolean.FALSE;
            case 'n': expect("null"); return null;
            default:
                if (c == '-' || (c >= '0' && c <= '9')) return number();
                throw err("非法字符 " + c);
        }
    }

    private Map<String, Object> object() {
        Map<String, Object> m = new LinkedHashMap<>();
        // Skips the '{' that value() has already seen.
        i++;
        ws();
        if (i < s.length() && s.charAt(i) == '}') { i++; return m; }
        while (true) {
            ws();
            // After a comma a key must follow. So a trailing comma, as in {"a":1,}, fails here
            // with "缺少键".
            if (i >= s.length() || s.charAt(i) != '"') throw err("缺少键");
            String k = string();
            ws();
            if (next() != ':') throw err("缺少冒号");
            // A repeated key overwrites the earlier value and keeps the position where it first
            // appeared.
            m.put(k, value());
            ws();
            char c = next();
            if (c == '}') return m;
            if (c != ',') throw err("缺少逗号");
        }
    }

    private List<Object> array() {
        List<Object> a = new ArrayList<>();
        i++;
        ws();
        if (i < s.length() && s.charAt(i) == ']') { i++; return a; }
        while (true) {
            // A trailing comma, as in [1,], reaches value() at ']' and fails as an illegal
            // character.
            a.add(value());
            ws();
            char c = next();
            if (c == ']') return a;
            if (c != ',') throw err("缺少逗号");
        }
    }

    private String string() {
        i++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = next();
            if (c == '"') return sb.toString();
            // Raw control characters below 0x20 must come escaped. Any other character, non-ASCII
            // included, is copied as is.
            if (c < 0x20) throw err("字符串含控制字符");
            if (c != '\\') { sb.append(c); continue; }
            char e = next();
            switch (e) {
                case '"': case '\\': case '/': sb.append(e); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (i + 4 > s.length()) throw err("\\u 不完整");
                    try { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); }
                    catch (NumberFormatException x) { throw err("\\u 非法"); }
                    i += 4;
                    break;
                default: throw err("非法转义");
            }
        }
    }

    private Object number() {
        int st = i;
        if (s.charAt(i) == '-') i++;
        while (i < s.length() && "0123456789.eE+-".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(st, i);
        try {
            // Text without '.', 'e' or 'E' becomes a Long, so 12 gives 12L and 1e3 gives 1000.0.
            // Leading zeros are accepted: "007" gives 7.
            if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) return Long.parseLong(n);
            return Double.parseDouble(n);
        } catch (NumberFormatException x) {
            throw err("非法数字 " + n);
        }
    }

    /** 取对象；不是对象时返回空 Map（不为 null）。 */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object o) {
        // A real map comes back as the same object, so changes to it reach the parsed tree. The
        // fallback is a new empty map each time.
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
    }

    /** 取数组；不是数组时返回空 List（不为 null）。 */
    @SuppressWarnings("unchecked")
    public static List<Object> asList(Object o) {
        // Same as asMap: a list is returned as is, anything else as a new empty list.
        return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
    }

    /** 转字符串；整数值写成 "2" 而非 "2.0"，null 返回 def。 */
    public static String asString(Object o, String def) {
        if (o == null) return def;
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            // Only whole, finite doubles below 1e15 in size drop the fraction. 2.0 gives "2", 2.5
            // gives "2.5", and 1e20 stays "1.0E20".
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) return String.valueOf((long) d);
        }
        return String.valueOf(o);
    }

    /** 转 int：接受数字和数字字符串，否则返回 def。 */
    public static int asInt(Object o, int def) {
        // Numbers are narrowed with intValue. 3.9 gives 3, and a Long outside the int range wraps.
        if (o instanceof Number) return ((Number) o).intValue();
        if (o instanceof String) {
            String t = ((String) o).trim();
            try { return Integer.parseInt(t); } catch (NumberFormatException ignored) {}
            // Decimal strings go through double: "3.9" gives 3. Non-numeric text falls through to
            // def.
            try { return (int) Double.parseDouble(t); } catch (NumberFormatException ignored) {}
        }
        return def;
    }

    /** 转 double：接受数字和数字字符串，否则返回 def。 */
    public static double asDouble(Object o, double def) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof String) {
            try { return Double.parseDouble(((String) o).trim()); } catch (NumberFormatException ignored) {}
        }
        return def;
    }

    /** 转义为 JSON 字符串内容（不含两侧引号）。 */
    public static String escape(String v) {
        // null escapes to an empty body, the same as "".
        if (v == null) return "";
        StringBuilder sb = new StringBuilder(v.length() + 8);
        for (int k = 0; k < v.length(); k++) {
            char c = v.charAt(k);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }
}
