/*
 * Checks that EventReceiver starts StarsConnect for an intent with the action "ui" while
 * StarsApplication.isAppRunning is true, and starts nothing for an intent without an action or
 * once the flag is false.
 */
package com.evtavia.stars.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evtavia.stars.StarsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventReceiverTest {

    @Test
    public void startsTheServiceForTheUiWhileTheAppRunsAndNotForOthersWithoutAccounts() {
        Application app = RuntimeEnvironment.getApplication();
        StarsApplication.isAppRunning = true;
        new EventReceiver().onReceive(app, new Intent());
        // getNextStartedService takes the intent off the queue, so each check sees only what the
        // onReceive just before it started.
        assertNull(shadowOf(app).getNextStartedService());

        new EventReceiver().onReceive(app, new Intent("ui"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StarsConnect.class.getName(), started.getComponent().getClassName());
        assertEquals("ui", started.getAction());

        StarsApplication.isAppRunning = false;
        new EventReceiver().onReceive(app, new Intent("ui"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
