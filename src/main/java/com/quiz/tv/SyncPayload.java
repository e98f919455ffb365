/*
 * Joins synced task data with the device. mergeTasks turns a pushed TaskSet map into a set fit for
 * this device (unsupported types dropped and reported, normalised, mode applied) or null when the
 * map holds no task list. mapToJson writes the maps, lists, strings, numbers, booleans and nulls
 * that TaskSet.toMap holds, whole numbers without ".0".
 */
package com.quiz.tv;

import java.util.List;
import java.util.Map;

/** 同步数据的合并与序列化（纯 Java）。 */
public final class SyncPayload {
    private SyncPayload() {}

    /**
     * 合并手机下发的任务集合：按端过滤（被移除的类型写入 removed）、归一化、应用模式。
     * @return 合并后的集合；map 不可用时为 null
     */
    public static TaskSet mergeTasks(Map<String, Object> map, boolean tv, List<Integer> removed) {
        if (map == null || map.isEmpty() || !(map.get("tasks") instanceof List)) return null;
        TaskSet s = TaskSet.fromMap(map);
        List<Integer> r = s.filterForDevice(tv);
        if (removed != null) removed.addAll(r);
        s.sanitize();
        s.applyMode();
        return s;
    }

    /** Map 转 JSON 文本。 */
    public static String mapToJson(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        write(sb, map);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append('"').append(MiniJson.escape(String.valueOf(e.getKey()))).append("\":");
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            List<?> l = (List<?>) o;
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, l.get(i));
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o instanceof Number ? MiniJson.asString(o, "0") : o.toString());
        } else {
            sb.append('"').append(MiniJson.escape(o.toString())).append('"');
        }
    }
}
