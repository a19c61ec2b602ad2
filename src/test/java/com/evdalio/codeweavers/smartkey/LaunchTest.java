/*
 * Checks the launch splash: during setup it must switch a disabled Bluetooth adapter on, and it
 * must open WelcomeActivity only after its delay.
 */
package com.evdalio.codeweavers.smartkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The app's start: the launcher's splash turns Bluetooth on and opens the welcome slides. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensWelcomeAfterItsTimer() {
        KeyModule.resetState();
        // Nothing is bonded and the adapter is disabled, so an enabled adapter afterwards can only
        // come from the splash.
        KeyModule.bond();
        BluetoothAdapter.getDefaultAdapter().disable();
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Nothing has started yet; 1010 ms of looper time is then enough for the delayed start to
        // fire.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        ShadowLooper.idleMainLooper(1010, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
