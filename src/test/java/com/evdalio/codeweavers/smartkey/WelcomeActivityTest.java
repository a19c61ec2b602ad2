/*
 * Robolectric tests drive WelcomeActivity through its first-run pager, its slide-four buttons, the
 * Bluetooth pairing slide and the shortcut taken on later launches. Each test first sets up fake
 * pairing with KeyModule.bond, then calls launch, which builds a fresh activity and caches its
 * pager and Next button. Lifecycle calls on the kept controller stand in for the user leaving for
 * and returning from Bluetooth settings. Started activities are read from the shadow's queue of
 * intents, one per call, in the order they were started.
 */
package com.evdalio.codeweavers.smartkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** First run: the welcome slides, their buttons, the pairing slides and later launches. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * Kept so tests can pause and resume the same activity instance.
     */
    ActivityController<WelcomeActivity> controller;
    WelcomeActivity welcome;
    ViewPager pager;
    Button next;

    @Before
    public void setUp() {
        // KeyModule is used statically, so it is reset before every test.
        KeyModule.resetState();
    }

    void launch() {
        // setup() runs create, start and resume, so the views exist; calling launch again builds a
        // new activity and replaces all four fields.
        controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        welcome = controller.get();
        pager = (ViewPager) welcome.findViewById(R.id.view_pager);
        next = (Button) welcome.findViewById(R.id.btn_next);
    }

    void tapNext(int times) {
        for (int i = 0; i < times; i++) {
            next.performClick();
        }
    }

    String startedClass() {
        // Each call removes one intent from the queue, so repeated calls see successive launches;
        // it throws if nothing was started.
        return shadowOf(welcome).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstRunWalksTheSlidesToTheMainScreen() {
        KeyModule.bond("KEY_CAR");
        launch();
        assertEquals(7, pager.getAdapter().getCount());
        LinearLayout dots = (LinearLayout) welcome.findViewById(R.id.layoutDots);
        assertEquals(7, dots.getChildCount());
        int dark = welcome.getResources().getColor(R.color.dot_dark_screen2);
        // The dot for the current slide takes the dark colour.
        assertEquals(dark, ((TextView) dots.getChildAt(0)).getCurrentTextColor());

        tapNext(1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(dark, ((TextView) dots.getChildAt(1)).getCurrentTextColor());
        assertEquals(welcome.getString(R.string.next), next.getText().toString());
        tapNext(1);
        assertEquals(welcome.getString(R.string.agreement), next.getText().toString());
        // From index 2, two taps reach index 4, where a device named KEY_CAR counts as the key, so
        // a toast appears and its address is stored.
        tapNext(2);
        assertEquals(4, pager.getCurrentItem());
        assertEquals("Your device is already paired!", ShadowToast.getTextOfLatestToast());
        assertEquals(KeyModule.ADDRESS, ConnectionState.storedAddress);

        // Paired already: the waiting slide is skipped on the way forward and on the way back.
        tapNext(1);
        // One tap from index 4 lands on 6, skipping 5.
        assertEquals(6, pager.getCurrentItem());
        assertEquals(welcome.getString(R.string.start), next.getText().toString());
        pager.setCurrentItem(5);
        // Asking for 5 while moving back lands on 4 instead.
        assertEquals(4, pager.getCurrentItem());
        assertEquals(welcome.getString(R.string.next), next.getText().toString());
        pager.setCurrentItem(6);

        tapNext(1);
        // Next on the last slide opens the main screen, finishes this activity and records that
        // the first launch is over.
        assertEquals(MainActivity.class.getName(), startedClass());
        assertTrue(welcome.isFinishing());
        assertTrue(ConnectionState.showWelcome);
        assertFalse(new PrefManager(welcome).isFirstTimeLaunch());
    }

    @Test
    public void slideFourButtonsTryBuyAndUse() {
        KeyModule.bond();
        launch();
        // Index 3 is the fourth slide.
        pager.setCurrentItem(3);
        pager.findViewById(R.id.try_it_btn_id).performClick();
        assertEquals(DemoActivity.class.getName(), startedClass());
        pager.findViewById(R.id.buy_it_btn_id).performClick();
        Intent shop = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // Buy opens a view intent on the shop page.
        assertEquals("http://www.shop.example/", shop.getDataString());
        pager.findViewById(R.id.use_it_btn_id).performClick();
        assertEquals(4, pager.getCurrentItem());
    }

    @Test
    public void waitingSlideSendsToBluetoothSettingsAndFollowsTheReturn() {
        KeyModule.bond("Headset");
        launch();
        pager.setCurrentItem(4);
        // A device named Headset is not the key, so no paired toast is shown.
        assertNull(ShadowToast.getTextOfLatestToast());
        tapNext(1);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(welcome).getNextStartedActivity().getAction());

        // Bluetooth stays on while the user pairs; back with nothing paired: one slide back.
        controller.pause();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        controller.resume();
        assertEquals(4, pager.getCurrentItem());

        tapNext(1);
        KeyModule.bond("KEY_CAR");
        controller.pause().resume();
        // Once KEY_CAR is bonded, returning from settings jumps to the last slide.
        assertEquals(6, pager.getCurrentItem());
    }

    @Test
    public void laterLaunchesSkipTheSlides() {
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        // With the first-launch flag cleared, no slides are shown at all.
        prefs.setFirstTimeLaunch(false);
        KeyModule.bond();
        launch();
        assertEquals(MainActivity.class.getName(), startedClass());
        // showWelcome stays false here but is true after walking the slides.
        assertFalse(ConnectionState.showWelcome);

        // A stored pattern lock sends the same launch to PatternLockUse.
        prefs.setPatternLock("123");
        launch();
        assertEquals(PatternLockUse.class.getName(), startedClass());
    }

    @Test
    public void onlyDevicesNamedKeyCountAsPaired() {
        BluetoothLink link = new BluetoothLink(RuntimeEnvironment.getApplication());
        // KEY_ and KEY_CAR count as paired, but a bare KEY does not.
        for (String name : new String[]{"KEY", "Headset"}) {
            KeyModule.bond(name);
            link.checkPairedDevices();
            // The name is the failure message, so a failing case shows which name it was.
            assertFalse(name, link.isPaired());
        }
        KeyModule.bond("KEY_");
        link.checkPairedDevices();
        assertTrue(link.isPaired());
    }
}
