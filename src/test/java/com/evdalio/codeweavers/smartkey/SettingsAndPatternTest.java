/*
 * Drives SettingsActivity, its demo counterpart and PatternLockUse through their dialogs under
 * Robolectric. Static helpers find the newest AlertDialog, read its title, type into its text
 * field and press a button, idling the main looper so posted clicks run. The tests check that
 * settings stay unsaved until the save prompt is accepted, that they wait for DisconnectConfirm
 * while connected, and that they lead to a pattern that locks the next launch. assertNotLogged
 * scans Robolectric's captured log for a code.
 */
package com.evdalio.codeweavers.smartkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Settings: pair code, reset, the save prompt; and the pattern lock it leads to. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndPatternTest {
    PrefManager prefs;

    @Before
    public void setUp() {
        KeyModule.resetState();
        prefs = new PrefManager(RuntimeEnvironment.getApplication());
    }

    static AlertDialog dialog() {
        // Every step opens a new dialog, so the latest one shown is the step under test; the cast
        // expects the support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title() {
        return ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    /** Types into the open pair-code step and presses one of its buttons. */
    static void enter(String code, int button) {
        // The entry field is the first child of the dialog's custom-view frame.
        EditText input = (EditText) ((ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0);
        input.setText(code);
        press(button);
    }

    /** The dialog's buttons hand their clicks to the main looper. */
    static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Changes the pair code through both steps, after a short code and a mismatch. */
    static void changeCode(Activity settings) {
        settings.findViewById(R.id.change_PIN_btn_Id).performClick();
        assertEquals("New Pair Code!", title());
        // Five digits are rejected, and the neutral button returns to entry.
        enter("12345", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Invalid Pair Code!", title());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("New Pair Code!", title());
        enter("123456", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Confirm Pair Code!", title());
        // A confirmation that differs in its last digit is refused.
        enter("123455", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Wrong Pair Code!", title());

        settings.findViewById(R.id.change_PIN_btn_Id).performClick();
        // On the second try, the test expects a seven-digit entry followed by the confirmation
        // 123456 to succeed.
        enter("1234567", DialogInterface.BUTTON_POSITIVE);
        enter("123456", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Pair Code SuccessFully Changed!", title());
    }

    static void resetPairing(Activity settings) {
        settings.findViewById(R.id.resetPairingDevices_id).performClick();
        assertEquals("Reset Pair Devices!", title());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Successful!", title());
    }

    static void assertNotLogged(String secret) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The log message doubles as the failure text, so a failing check shows the line that
            // held the code.
            assertFalse(item.msg, item.msg.contains(secret));
        }
    }

    void assertNothingStored() {
        // NNNNNN is what PrefManager gives when no code was saved, and MainActivityTest's command
        // stream shows the same value.
        assertEquals("NNNNNN", prefs.getPairCode());
        assertFalse(prefs.isReset());
        assertFalse(prefs.isSettingsChanged());
    }

    @Test
    public void savedCodeAndResetArePendingForTheKey() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        changeCode(settings);
        resetPairing(settings);
        // Completing both dialogs stores nothing; the changes wait for the save prompt.
        assertNothingStored();

        settings.onBackPressed();
        assertEquals("Do you want to save settings?", title());
        TextView message = (TextView) dialog().findViewById(android.R.id.message);
        // The prompt lists both pending changes, the pair code first and then the reset.
        assertTrue(message.getText().toString().endsWith("- Pair Code.\n- Reset Pair Devices."));
        // Accepting saves the code, the reset flag and the changed flag, then closes settings.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("123456", prefs.getPairCode());
        assertTrue(prefs.isReset());
        assertTrue(prefs.isSettingsChanged());
        assertTrue(settings.isFinishing());
        assertNotLogged("123456");
    }

    @Test
    public void cancelAndNoKeepWhatWasStored() {
        prefs.setPairCode("111111");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.change_PIN_btn_Id).performClick();
        // Negative in the code step just closes the dialog.
        enter("123456", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        settings.findViewById(R.id.resetPairingDevices_id).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        // Negative on the reset step opens no follow-up, so the latest dialog is still the reset
        // question.
        assertEquals("Reset Pair Devices!", title());

        changeCode(settings);
        settings.onBackPressed();
        TextView message = (TextView) dialog().findViewById(android.R.id.message);
        // Only the code change is listed, because the reset was declined.
        assertTrue(message.getText().toString().endsWith(":\n\n- Pair Code."));
        // Declining keeps the earlier stored code and leaves nothing pending, yet still closes
        // settings.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("111111", prefs.getPairCode());
        assertFalse(prefs.isSettingsChanged());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void whileConnectedBackWaitsForTheDisconnect() {
        prefs.setPairCode("111111");
        ConnectionState.isConnected = true;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        resetPairing(settings);
        settings.onBackPressed();
        // Accepting while connected shows a Processing dialog instead of closing, and the stored
        // code has not changed at this point.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("111111", prefs.getPairCode());
        ProgressDialog processing = settings.dialog;
        assertTrue(processing.isShowing());
        assertEquals("Processing!", shadowOf((Dialog) processing).getTitle());
        assertFalse(settings.isFinishing());

        ConnectionState.isConnected = false;
        // The local DisconnectConfirm broadcast, delivered on the next idle, ends the wait: the
        // dialog closes and settings finish.
        LocalBroadcastManager.getInstance(settings).sendBroadcast(new Intent("DisconnectConfirm"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(processing.isShowing());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void demoSettingsRunTheDialogsAndKeepNothing() {
        SettingsActivity_forDemo demo = Robolectric.buildActivity(SettingsActivity_forDemo.class).setup().get();
        changeCode(demo);
        resetPairing(demo);
        // Back finishes the demo settings at once, with no save prompt, and nothing reaches
        // PrefManager.
        demo.onBackPressed();
        assertTrue(demo.isFinishing());
        assertNothingStored();
    }

    static void pressPattern(Activity lock, String... labels) {
        ViewGroup root = (ViewGroup) lock.findViewById(android.R.id.content);
        for (String label : labels) {
            // A missing label makes find return null, so the click throws and the test fails.
            find(root, label).performClick();
        }
    }

    static View find(View view, String label) {
        // Searches depth-first from the content root and returns the first Button whose text
        // equals the label, so labels must be unique on the screen.
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void patternSetInSettingsLocksTheNextLaunch() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.screen_lock_btn_id).performClick();
        // The pattern button leaves settings and records a start; the screen built from that
        // intent stores whatever is entered.
        assertTrue(settings.isFinishing());
        Intent open = shadowOf(settings).getNextStartedActivity();
        PatternLockUse setter = Robolectric.buildActivity(PatternLockUse.class, open).setup().get();
        // Labels 1, 5, 9 and 7, then OK, store the string 1597.
        pressPattern(setter, "1", "5", "9", "7", "OK");
        assertEquals("1597", prefs.getPatternLock());
        assertTrue(setter.isFinishing());

        // With the first launch done and nothing bonded, WelcomeActivity is expected to open the
        // pattern screen to check the stored pattern.
        prefs.setFirstTimeLaunch(false);
        KeyModule.bond();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        open = shadowOf(welcome).getNextStartedActivity();
        PatternLockUse lock = Robolectric.buildActivity(PatternLockUse.class, open).setup().get();
        // A wrong entry shows the error, keeps the screen open and leaves the stored pattern
        // unchanged.
        pressPattern(lock, "1", "5", "9", "5", "OK");
        assertEquals("Wrong pattern, try again", ((TextView) lock.findViewById(R.id.pattern_message)).getText().toString());
        assertFalse(lock.isFinishing());
        assertEquals("1597", prefs.getPatternLock());

        // Clear drops the partial 15, so the buffer holds exactly 1597 when OK is pressed, and
        // MainActivity opens.
        pressPattern(lock, "1", "5", "Clear", "1", "5", "9", "7", "OK");
        assertEquals(MainActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lock.isFinishing());
        assertNotLogged("1597");
    }
}
