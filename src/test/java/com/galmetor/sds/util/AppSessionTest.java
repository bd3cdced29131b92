/*
 * Checks the shared AppSession singleton: it starts locked, reads unlocked after
 * setUnlocked(true), and the static onAppExit locks it again.
 */
package com.galmetor.sds.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppSessionTest {

    @Test
    public void leavingTheAppLocksAgain() {
        assertFalse(AppSession.getInstance().isUnlocked());
        AppSession.getInstance().setUnlocked(true);
        assertTrue(AppSession.getInstance().isUnlocked());

        AppSession.onAppExit();
        assertFalse(AppSession.getInstance().isUnlocked());
    }
}
