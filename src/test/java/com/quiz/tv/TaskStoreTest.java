/*
 * Checks TaskStore's round trip through SharedPreferences and how it merges task sets pushed from
 * the phone. putRaw plants raw strings under the taskset key of gx_tasks so that load's parsing
 * can be fed bad input. json() builds the map form that applyFromSync takes. The default set is
 * single mode with the quiz enabled and the timed task disabled, and it is what load falls back
 * to. source() reports whether the current set is the default, a local save or a synced one.
 */
package com.quiz.tv;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 任务集合的存取与手机推送合并（TaskStore → TaskSet / Task / SyncPayload / MiniJson）。 */
@RunWith(RobolectricTestRunner.class)
public class TaskStoreTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * commit writes synchronously, so the next load sees the string.
     */
    private void putRaw(String json) {
        c.getSharedPreferences("gx_tasks", Context.MODE_PRIVATE).edit().putString("taskset", json).commit();
    }

    private static Map<String, Object> json(String s) { return MiniJson.asMap(MiniJson.parse(s)); }

    private static void assertDefault(TaskSet s) {
        assertEquals(TaskSet.MODE_SINGLE, s.mode);
        assertEquals(2, s.tasks.size());
        assertTrue(s.find(TaskType.QUIZ).enabled);
        assertFalse(s.find(TaskType.TIMED).enabled);
    }

    @Test public void saveAndLoadKeepModeAndParams() {
        TaskSet s = TaskStore.defaultSet(c);
        s.mode = TaskSet.MODE_ALL;
        s.find(TaskType.TIMED).enabled = true;
        s.find(TaskType.TIMED).setInt("duration_min", 45);
        s.find(TaskType.QUIZ).setInt("question_count", 8);
        TaskStore.save(c, s);

        TaskSet r = TaskStore.load(c);
        assertEquals(TaskSet.MODE_ALL, r.mode);
        assertEquals(45, r.find(TaskType.TIMED).intParam("duration_min", 0));
        assertEquals(8, r.find(TaskType.QUIZ).intParam("question_count", 0));
        // The test never sets pass_required; the 3 comes from defaultSet and survives the round
        // trip.
        assertEquals(3, r.find(TaskType.QUIZ).intParam("pass_required", 0));
        assertEquals(2, r.enabledTasks().size());
        assertEquals(TaskStore.SOURCE_LOCAL, TaskStore.source(c));
        assertEquals("全部完成 · 答题解锁 + 定时解锁", TaskStore.summary(c));
    }

    @Test public void loadDropsUnknownTypesAndFallsBack() {
        // 未知类型被丢弃；数字写成字符串也能读；缺的参数补默认
        putRaw("{\"mode\":\"1\",\"tasks\":[{\"type\":9,\"enabled\":true},"
                + "{\"type\":\"2\",\"enabled\":true,\"params\":{\"duration_min\":\"20\"}}]}");
        TaskSet s = TaskStore.load(c);
        // Mode "1", written as a string, still reads as MODE_ANY.
        assertEquals(TaskSet.MODE_ANY, s.mode);
        // Type 9 is dropped, and the string type "2" survives as the only task.
        assertEquals(1, s.tasks.size());
        assertEquals(20, s.tasks.get(0).intParam("duration_min", 0));

        // A set left with no known task falls back to the default, as do truncated JSON and an
        // empty string.
        putRaw("{\"mode\":0,\"tasks\":[{\"type\":7,\"enabled\":true}]}");
        assertDefault(TaskStore.load(c));
        putRaw("{\"mode\":0,\"tasks\":[");
        assertDefault(TaskStore.load(c));
        putRaw("");
        assertDefault(TaskStore.load(c));
        assertEquals(TaskStore.SOURCE_DEFAULT, TaskStore.source(c));
    }

    @Test public void applyFromSyncDropsMotionTasksOnTv() {
        // The pushed order is 3, 1, 4, 2. Types 3 and 4 are dropped, and the quiz and timed tasks
        // keep their order.
        assertTrue(TaskStore.applyFromSync(c, json("{\"mode\":1,\"tasks\":["
                + "{\"type\":3,\"enabled\":true,\"params\":{\"step_goal\":500}},"
                + "{\"type\":1,\"enabled\":true,\"params\":{\"pass_required\":4}},"
                + "{\"type\":4,\"enabled\":true},{\"type\":2,\"enabled\":true}]}")));
        TaskSet s = TaskStore.load(c);
        assertEquals(TaskSet.MODE_ANY, s.mode);
        assertEquals(2, s.tasks.size());
        assertEquals(TaskType.QUIZ, s.tasks.get(0).type);
        assertEquals(4, s.tasks.get(0).intParam("pass_required", 0));
        assertEquals(TaskType.TIMED, s.tasks.get(1).type);
        assertEquals(TaskStore.SOURCE_SYNC, TaskStore.source(c));
        assertEquals("来自手机推送", TaskStore.sourceLabel(c));
    }

    @Test public void applyFromSyncKeepsOldSetWhenNothingUsable() {
        TaskSet old = TaskStore.defaultSet(c);
        old.find(TaskType.TIMED).setInt("duration_min", 15);
        TaskStore.save(c, old);
        // Snapshot of the stored set, compared again after the rejected pushes.
        String before = SyncPayload.mapToJson(TaskStore.toMap(c));

        // Each of these is rejected: only types 3 and 4, no task list, or no map at all.
        assertFalse(TaskStore.applyFromSync(c, json("{\"mode\":2,\"tasks\":[{\"type\":3,\"enabled\":true},{\"type\":4,\"enabled\":true}]}")));
        assertFalse(TaskStore.applyFromSync(c, json("{\"mode\":1}")));
        assertFalse(TaskStore.applyFromSync(c, null));
        assertEquals(before, SyncPayload.mapToJson(TaskStore.toMap(c)));
        // Rejected pushes save nothing, so the source stays local.
        assertEquals(TaskStore.SOURCE_LOCAL, TaskStore.source(c));
    }
}
