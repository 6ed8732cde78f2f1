/*
 * Checks that a custom user id set before init is trimmed and kept over the init reply's uid.
 * Blank or null ids must leave the stored id unchanged, and a later non-empty id replaces it at
 * once.
 */
package com.fenreria.sdk.core;

import static org.junit.Assert.assertEquals;

import com.fenreria.sdk.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserIdTest {

    /** An id set before init outlives the init reply's uid; empty ids are ignored, ids trimmed. */
    @Test
    public void customUserIdBeforeAndAfterInit() throws Exception {
        FenreRiaSdk.setCustomUserId(" host-user-7 ");
        StandIn.initialize();
        assertEquals("host-user-7", UidStore.getUid(RuntimeEnvironment.getApplication()));

        // Whitespace only and null are both ignored, so host-user-7 stays stored.
        FenreRiaSdk.setCustomUserId("   ");
        FenreRiaSdk.setCustomUserId(null);
        assertEquals("host-user-7", UidStore.getUid(RuntimeEnvironment.getApplication()));

        FenreRiaSdk.setCustomUserId("host-user-8");
        assertEquals("host-user-8", UidStore.getUid(RuntimeEnvironment.getApplication()));
    }
}
