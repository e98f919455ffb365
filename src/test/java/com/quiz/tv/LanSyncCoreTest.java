/*
 * Feeds phone push payloads straight to LanSyncCore.handlePayload, with no socket, and checks four
 * things: the JSON reply, the core's status, the config maps handed to the apply callback, and the
 * questions read back from disk by loadBankQuestions. Each test builds its core on a temporary
 * folder. The callback appends every applied config map to the shared applied list, so a test can
 * count how often config was applied and what it held.
 */
package com.quiz.tv;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 手机推送报文的解析、落盘与回读（LanSyncCore → MiniJson）。纯 Java，无需启动端口。 */
public class LanSyncCoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Map<String, Integer>> applied = new ArrayList<>();

    /**
     * The last constructor argument receives each applied config map; applied::add records it.
     */
    private LanSyncCore core(File dir) {
        return new LanSyncCore(0, "TV", null, dir, applied::add);
    }

    @Test public void payloadWithNestingEscapesAndStringNumbersIsStoredAndReadBack() throws Exception {
        File dir = new File(tmp.getRoot(), "bank");
        LanSyncCore core = core(dir);
        // Only the first question is valid. The second has a single option, the third is a bare
        // string and the fourth's answer_index 5 exceeds its two options. The config mixes string
        // numbers with an out-of-range level and an unknown key.
        String payload = "{\"type\":\"gx_sync_v1\",\"sender\":\"手机\",\"ts\":1700000000123,"
                + "\"meta\":{\"a\":[1,{\"b\":[null,true,-2.5e1]}],\"c\":{}},"
                + "\"bank\":{\"updated\":1700000000.5,\"count\":\"3\",\"questions\":["
                + "{\"id\":\"q1\",\"text\":\"他说\\\"你好\\\" a\\\\b \\u4e2d\",\"options\":[\"1\",\"2\",\"\\u4e09\"],"
                + "\"answer_index\":\"2\",\"subject\":\"3\",\"stage\":2,\"level\":\"9\",\"extra\":{\"x\":[[]]}},"
                + "{\"text\":\"只有一个选项\",\"options\":[\"a\"],\"answer_index\":0},"
                + "\"not a question\","
                + "{\"text\":\"越界\",\"options\":[\"a\",\"b\"],\"answer_index\":\"5\"}]},"
                + "\"config\":{\"interval_min\":\"15\",\"pass_required\":\"2\",\"level\":99,\"unknown\":1}}";

        String reply = core.handlePayload(payload);
        Map<String, Object> r = MiniJson.asMap(MiniJson.parse(reply));
        assertEquals(Boolean.TRUE, r.get("ok"));
        // received counts the questions kept, 1 of the 4 entries sent.
        assertEquals(1, MiniJson.asInt(r.get("received"), -1));
        assertEquals(1, core.status().lastBankCount);

        assertEquals(1, applied.size());
        // Only interval_min and pass_required reach the callback, with their string values turned
        // into integers; level 99 and the unknown key are not passed on.
        assertEquals(2, applied.get(0).size());
        assertEquals(Integer.valueOf(15), applied.get(0).get("interval_min"));
        assertEquals(Integer.valueOf(2), applied.get(0).get("pass_required"));

        List<Map<String, Object>> qs = LanSyncCore.loadBankQuestions(dir);
        assertEquals(1, qs.size());
        Map<String, Object> q = qs.get(0);
        // The JSON escapes in text and options are decoded on the way in and survive the write and
        // read-back.
        assertEquals("他说\"你好\" a\\b 中", q.get("text"));
        assertEquals(Arrays.asList("1", "2", "三"), q.get("options"));
        // String numbers come back as integers, while level "9" comes back under the key "grade"
        // as a string.
        assertEquals(2, q.get("answer_index"));
        assertEquals(3, q.get("subject"));
        assertEquals(2, q.get("stage"));
        assertEquals("9", q.get("grade"));
    }

    @Test public void bankThatCannotBeSavedGetsErrorReply() throws Exception {
        // newFile creates a regular file, so the bank cannot be written beneath it; the reply is
        // ok:false and lastError names the write failure.
        LanSyncCore core = core(tmp.newFile("not-a-folder"));
        String reply = core.handlePayload("{\"type\":\"gx_sync_v1\",\"bank\":{\"questions\":["
                + "{\"text\":\"1+1=?\",\"options\":[\"1\",\"2\"],\"answer_index\":1}]}}");
        assertEquals(Boolean.FALSE, MiniJson.asMap(MiniJson.parse(reply)).get("ok"));
        assertTrue(core.status().lastError.startsWith("题库写入失败"));
    }

    @Test public void malformedOrForeignPayloadGetsErrorReplyAndWritesNothing() {
        File dir = tmp.getRoot();
        LanSyncCore core = core(dir);
        String[] broken = {
                "{\"type\":\"gx_sync_v1\",\"bank\":{\"questions\":[{\"text\":\"a\"}",   // 未闭合
                "{\"type\":\"gx_sync_v1\"} trailing",
                "{\"type\":\"gx_sync_v1\",\"sender\":\"\\x\"}",                         // 非法转义
                "{\"type\":\"gx_sync_v1\",\"sender\":\"\\u4e\"}",
                "{type:\"gx_sync_v1\"}",
        };
        for (String b : broken) {
            Map<String, Object> r = MiniJson.asMap(MiniJson.parse(core.handlePayload(b)));
            assertEquals(b, Boolean.FALSE, r.get("ok"));
            assertEquals(b, "parse", r.get("error"));
        }
        assertTrue(core.status().lastError.startsWith("报文解析失败"));
        // Valid JSON with a foreign type is refused with bad_type, and its config is never
        // applied.
        String other = core.handlePayload("{\"type\":\"other\",\"config\":{\"level\":3}}");
        assertEquals("bad_type", MiniJson.asMap(MiniJson.parse(other)).get("error"));
        assertTrue(applied.isEmpty());
        // None of the rejected payloads left a bank file in the folder.
        assertTrue(LanSyncCore.loadBankQuestions(dir).isEmpty());
    }
}
