/*
 * Checks the trust list that DeviceStore keeps for a Robolectric application: entries are added,
 * replaced by id, looked up by key, removed and cleared. trustSummary is read back after each step
 * to show what the stored list holds.
 */
package com.quiz.tv;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 信任列表（DeviceStore → PairingCore.TrustStore / GxCrypto / MiniJson）。 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStoreTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private static final String A = "0123456789abcdef0123456789abcdef";
    private static final String B = "fedcba9876543210fedcba9876543210";

    @Test public void trustListAddReplaceRemoveClear() {
        // An empty list gives a fixed message instead of an empty string.
        assertEquals("未配对任何设备", DeviceStore.trustSummary(c));
        DeviceStore.addTrust(c, A, "妈妈的\"手机\"\\1", "k1");
        DeviceStore.addTrust(c, B, "", "k2");
        DeviceStore.addTrust(c, "", "无效", "k3");   // 无 id 的项读回时丢弃
        // The blank name for B shows as the first eight characters of its id, "fedcba98". The
        // entry with an empty id is absent, and the quote and backslash in A's name come back
        // unchanged.
        assertEquals("妈妈的\"手机\"\\1、fedcba98", DeviceStore.trustSummary(c));

        DeviceStore.addTrust(c, A, "爸爸", "k1b");      // 同 id 原位替换
        assertEquals("爸爸、fedcba98", DeviceStore.trustSummary(c));
        assertEquals("k1b", DeviceStore.keyOf(c, A));
        assertEquals("k2", DeviceStore.keyOf(c, B));
        assertEquals(2, DeviceStore.trustedIds(c).size());

        assertTrue(DeviceStore.removeTrust(c, A));
        assertFalse(DeviceStore.removeTrust(c, A));
        // After removal, an unknown id gives an empty key rather than null.
        assertEquals("", DeviceStore.keyOf(c, A));
        assertEquals("fedcba98", DeviceStore.trustSummary(c));

        DeviceStore.clearTrust(c);
        assertEquals("未配对任何设备", DeviceStore.trustSummary(c));
        assertEquals("", DeviceStore.keyOf(c, B));
    }
}
