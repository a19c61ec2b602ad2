/*
 * Drives MainActivity, DemoActivity and the info screens under Robolectric, checking drawer
 * navigation, language switching, the help overlay, the demo hold-to-lock flow and outbound links.
 * Helpers open the drawer without animation, fire a menu item, step the closing slide by hand and
 * read which activity was started next. Before each test, ConnectionState's static flags are reset
 * and one device named KEY_CAR is bonded, so every screen starts from the same state.
 */
package com.evdalio.codeweavers.smartkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The drawer, the language items, the help overlay, the demo screen and the info screens. */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndInfoTest {

    @Before
    public void setUp() {
        KeyModule.resetState();
        // Unpaused so that animations and scroll callbacks advance as the looper idles;
        // demoScreenHoldsWithoutADevice pauses it for part of its run.
        ShadowChoreographer.setPaused(false);
        KeyModule.bond("KEY_CAR");
    }

    static DrawerLayout drawer(Activity activity) {
        return (DrawerLayout) activity.findViewById(R.id.drawer_layout);
    }

    static Menu menu(Activity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /** Opens the drawer, picks an item and returns the class the app started. */
    static String choose(Activity activity, int item) {
        drawer(activity).openDrawer(Gravity.START, false);
        menu(activity).performIdentifierAction(item, 0);
        assertClosesDrawer(activity);
        // getNextStartedActivity takes the next recorded start off Robolectric's queue, so each
        // choose call reads the activity its own item launched.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Robolectric draws nothing, so the test drives the drawer's closing slide frame by frame. */
    static void assertClosesDrawer(Activity activity) {
        // Thirty frames of 20 ms give the slide 600 ms of simulated time. computeScroll advances
        // the drawer after each idle, since nothing else steps it here.
        for (int frame = 0; frame < 30; frame++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            drawer(activity).computeScroll();
        }
        assertFalse(drawer(activity).isDrawerOpen(Gravity.START));
    }

    /**
     * The settings parameter is the class expected from the Settings item, because the demo drawer
     * opens its own settings screen.
     */
    static void assertDrawerOpens(Activity activity, Class<?> settings) {
        assertEquals(FAQsActivity.class.getName(), choose(activity, R.id.faqs));
        assertEquals(ContactActivity.class.getName(), choose(activity, R.id.contact));
        assertEquals(OtherDevicesActivity.class.getName(), choose(activity, R.id.other_smart_devices));
        assertEquals(settings.getName(), choose(activity, R.id.settings));
        assertEquals(UnicornDevicesActivity.class.getName(), choose(activity, R.id.about));

        drawer(activity).openDrawer(Gravity.START, false);
        // With the drawer open, Back must close the drawer rather than end the activity, and the
        // two checks below confirm both parts.
        activity.onBackPressed();
        assertClosesDrawer(activity);
        assertFalse(activity.isFinishing());
    }

    static int iconOf(Activity activity, int item) {
        // getCreatedFromResId gives the drawable resource the icon was loaded from, so checked and
        // unchecked box icons can be told apart by id.
        return shadowOf(menu(activity).findItem(item).getIcon()).getCreatedFromResId();
    }

    @Test
    public void mainDrawerOpensEachScreen() {
        // Turned off so the help overlay, which is tested separately below, does not appear here.
        ConnectionState.showWelcome = false;
        assertDrawerOpens(Robolectric.buildActivity(MainActivity.class).setup().get(), SettingsActivity.class);
    }

    @Test
    public void demoDrawerOpensEachScreenAndItsOwnSettings() {
        assertDrawerOpens(Robolectric.buildActivity(DemoActivity.class).setup().get(), SettingsActivity_forDemo.class);
    }

    @Test
    public void facebookOpensTheAppElseTheWebPage() {
        ConnectionState.showWelcome = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(main).performIdentifierAction(R.id.facebook_icon, 0);
        // Without activity checking, Robolectric records any start, so the first attempt shows up
        // as the app intent with the fb scheme.
        assertEquals("fb", shadowOf(main).getNextStartedActivity().getData().getScheme());

        // From here on, a start with no resolving activity throws. The fb intent therefore fails
        // and the app must fall back to the web page; registering a browser for that exact intent
        // lets the fallback resolve.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example-page/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        menu(main).performIdentifierAction(R.id.facebook_icon, 0);
        // Comparing only the data URI confirms that the fallback targets the registered page.
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void languageItemsSwitchAndAreStored() {
        ConnectionState.showWelcome = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView message = (ImageView) main.findViewById(R.id.message_imageview);
        // English is the default: the message image and the English item's checked box come from a
        // fresh preference store.
        assertEquals(R.drawable.englishmessage, shadowOf(message.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_check_box_24dp, iconOf(main, R.id.english));

        // Choosing Urdu must persist through PrefManager and also update the open screen at once:
        // button text, message image and both checkbox icons.
        menu(main).performIdentifierAction(R.id.urdu, 0);
        assertTrue(new PrefManager(main).isUrdu());
        assertEquals("\u0631\u0627\u0628\u0637\u06c1 \u0645\u0646\u0633\u0644\u06a9 \u06a9\u0631\u06cc\u06ba", main.connectButton.getText().toString());
        assertEquals(R.drawable.urdumessage, shadowOf(message.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_check_box_24dp, iconOf(main, R.id.urdu));
        assertEquals(R.drawable.ic_check_box_outline_blank_24dp, iconOf(main, R.id.english));

        // A second MainActivity reads the stored choice, so the Urdu assets appear without
        // touching the menu.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        message = (ImageView) again.findViewById(R.id.message_imageview);
        assertEquals(R.drawable.urdumessage, shadowOf(message.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_check_box_24dp, iconOf(again, R.id.urdu));
        // With the static flag set, English is expected to show the Connected label, so the button
        // text follows the connection state as well as the language.
        ConnectionState.isConnected = true;
        menu(again).performIdentifierAction(R.id.english, 0);
        // Reading through main's context still sees the change made in the second screen, so both
        // screens share one store.
        assertFalse(new PrefManager(main).isUrdu());
        assertEquals("Connected", again.connectButton.getText().toString());
        assertEquals(R.drawable.ic_check_box_outline_blank_24dp, iconOf(again, R.id.urdu));
    }

    @Test
    public void helpOverlayShowsUntilGotIt() {
        // KeyModule.resetState in setUp left showWelcome true, so this first launch shows the help
        // overlay among its dialogs.
        Robolectric.buildActivity(MainActivity.class).setup();
        Button gotIt = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.got_it_btn_1) != null) {
                gotIt = (Button) dialog.findViewById(R.id.got_it_btn_1);
                assertTrue(dialog.isShowing());
                gotIt.performClick();
                assertFalse(dialog.isShowing());
            }
        }
        // Fails if no shown dialog held the got-it button, so the loop above cannot pass without
        // checking anything.
        assertFalse(gotIt == null);
        // Clears the record of shown dialogs so the next loop sees only the second launch's
        // dialogs.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Once the overlay has been dismissed, a later launch must not show it again.
            assertNull(dialog.findViewById(R.id.got_it_btn_1));
        }
    }

    @Test
    public void demoScreenHoldsWithoutADevice() throws Exception {
        // With the choreographer paused, animations do not advance, so the early release is
        // checked before any progress animation can finish.
        ShadowChoreographer.setPaused(true);
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
        // The demo reports Connected and enables the lock button even though no device was ever
        // connected.
        assertEquals("Connected", demo.connectButton.getText().toString());
        assertTrue(demo.lockButton.isEnabled());

        MainActivityTest.touch(demo.lockButton, MotionEvent.ACTION_DOWN);
        // Pressing swaps in the pressed-key drawable at once. Releasing after 500 ms restores it
        // and leaves progress at 0, and one second later no animation is still attached.
        assertEquals(R.drawable.key_pressed, shadowOf(demo.lockButton.getBackground()).getCreatedFromResId());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        MainActivityTest.touch(demo.lockButton, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.key, shadowOf(demo.lockButton.getBackground()).getCreatedFromResId());
        assertEquals(0, demo.lockProgressBar.getProgress());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(demo.lockButton).getAnimations().isEmpty());
        ShadowChoreographer.setPaused(false);

        // Held for a full second with animations running, the bar reaches 1000, the key drawable
        // comes back and one animation stays on the button.
        MainActivityTest.touch(demo.lockButton, MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1000, demo.lockProgressBar.getProgress());
        assertEquals(R.drawable.key, shadowOf(demo.lockButton.getBackground()).getCreatedFromResId());
        assertEquals(1, shadowOf(demo.lockButton).getAnimations().size());
        // The shared socket receives nothing, so the demo's unlock never writes to a device.
        assertEquals("", KeyModule.written());
    }

    @Test
    public void demoLanguageItemsSwitchTheDemoOnly() {
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
        menu(demo).performIdentifierAction(R.id.urdu, 0);
        // The demo sets only the static ConnectionState.isUrdu; the stored preference stays
        // English, as the last check confirms.
        assertTrue(ConnectionState.isUrdu);
        // The demo's Urdu connected label is a different string from the Urdu connect label
        // MainActivity shows.
        assertEquals("\u0631\u0627\u0628\u0637\u06c1 \u0645\u0646\u0633\u0644\u06a9 \u06be\u06d2", demo.connectButton.getText().toString());
        assertEquals(R.drawable.ic_check_box_24dp, iconOf(demo, R.id.urdu));
        assertEquals(R.drawable.ic_check_box_outline_blank_24dp, iconOf(demo, R.id.english));
        assertFalse(new PrefManager(demo).isUrdu());

        menu(demo).performIdentifierAction(R.id.english, 0);
        assertFalse(ConnectionState.isUrdu);
        assertEquals("Connected", demo.connectButton.getText().toString());
        assertEquals(R.drawable.ic_check_box_24dp, iconOf(demo, R.id.english));
    }

    @Test
    public void infoScreensShowTheirTitles() {
        Class<?>[] screens = {FAQsActivity.class, ContactActivity.class, OtherDevicesActivity.class, UnicornDevicesActivity.class};
        String[] titles = {"FAQs", "Contact", "Other smart devices", "Acme Widgets"};
        for (int i = 0; i < screens.length; i++) {
            // buildActivity needs a Class of an Activity subtype, so each array element is cast
            // with the warning suppressed.
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i]).setup().get();
            // Titles are matched to screens by index, so the two arrays must stay in the same
            // order.
            assertEquals(titles[i], ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        }
    }

    @Test
    public void companyCardOpensTheWebPageOrSaysItCannot() {
        UnicornDevicesActivity about = Robolectric.buildActivity(UnicornDevicesActivity.class).setup().get();
        about.findViewById(R.id.WebLinkCardView1).performClick();
        Intent page = shadowOf(about).getNextStartedActivity();
        // The card must start a view intent for the company page.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.acme-widgets.example/", page.getDataString());

        // Once unresolvable starts throw, the same click must be caught and reported with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.WebLinkCardView1).performClick();
        assertEquals("A problem occurred while opening this link.", ShadowToast.getTextOfLatestToast());
    }
}
