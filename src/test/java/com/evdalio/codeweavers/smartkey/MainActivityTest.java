/*
 * Drives MainActivity against Robolectric's shadow Bluetooth stack. A device is bonded, the
 * activity is set up, and the looper and connect thread are stepped by hand so each stage of
 * connecting, unlocking and pushing settings can be checked. KeyModule.written drains the bytes
 * sent on the shared socket, letting tests compare the exact command stream. setUp resets static
 * state, turns the welcome overlay off and opens a PrefManager on the application, so stored
 * settings can be seeded before launch.
 */
package com.evdalio.codeweavers.smartkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** The main screen: connect to the key module, unlock, push saved settings, follow the link. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tests can run lifecycle steps such as pause after setup.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;
    PrefManager prefs;

    @Before
    public void setUp() {
        KeyModule.resetState();
        ConnectionState.showWelcome = false;
        ShadowChoreographer.setPaused(false);
        prefs = new PrefManager(RuntimeEnvironment.getApplication());
    }

    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** Lets the delayed check run, waits for the connect thread and delivers its broadcast. */
    void connectAfterResume() throws InterruptedException {
        // Two seconds of main-looper time let the check posted on resume run and start the connect
        // thread.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The connect runs off the main thread, so the test waits for it to end before idling;
        // otherwise its result might not yet be posted.
        main.bluetoothController.connectThread.join();
        // Idling now delivers what the connect thread posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void touchLock(int action) {
        touch(main.lockButton, action);
    }

    static void touch(View view, int action) {
        // Builds a single-pointer event at 0,0 stamped with the current uptime; both
        // MainActivityTest and DrawerAndInfoTest use it to press and release buttons.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    @Test
    public void connectsTwoSecondsAfterResumeAndShowsIt() throws Exception {
        KeyModule.bond("KEY_CAR");
        launch();
        // Before the delayed check runs, the lock button is disabled and the connecting dialog
        // shows.
        assertFalse(main.lockButton.isEnabled());
        assertTrue(main.connectingDialog.isShowing());
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        // At 1.9 s no connect thread exists yet, which places the delay after 1.9 s and no later
        // than 2 s.
        assertNull(main.bluetoothController.connectThread);

        connectAfterResume();
        assertTrue(ConnectionState.isConnected);
        // A single x is what the app writes on a new connection; later tests drain it before
        // reading their own commands.
        assertEquals("x", KeyModule.written());
        assertTrue(main.lockButton.isEnabled());
        assertFalse(main.connectingDialog.isShowing());
        assertEquals(main.getResources().getColor(R.color.colorPrimary),
                ((ColorDrawable) main.connectButton.getBackground()).getColor());

        // The system link-up broadcast is what sets the Connected label, separately from the
        // socket connect above.
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connected", main.connectButton.getText().toString());
    }

    @Test
    public void connectButtonConnects() throws Exception {
        KeyModule.bond("KEY_CAR");
        launch();
        // A tap starts the connect thread without waiting for the resume delay.
        main.connectButton.performClick();
        main.bluetoothController.connectThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConnectionState.isConnected);
        assertEquals("x", KeyModule.written());
    }

    @Test
    public void withNothingPairedItSendsToBluetoothSettings() {
        // A bonded device named Headset is not taken as the key module, so after the delay the app
        // opens Bluetooth settings and finishes.
        KeyModule.bond("Headset");
        launch();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(main.isFinishing());
    }

    @Test
    public void refusedConnectLeavesTheScreenNotConnected() throws Exception {
        KeyModule.bond("KEY_CAR");
        BluetoothSocket socket = KeyModule.socket();
        // The shared socket is set to refuse the connect before the activity gets to open it.
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        launch();
        connectAfterResume();
        // The refusal must leave every indicator in the not-connected state and still close the
        // connecting dialog.
        assertFalse(ConnectionState.isConnected);
        assertFalse(main.lockButton.isEnabled());
        assertFalse(main.connectingDialog.isShowing());
        assertEquals("Connect to device", main.connectButton.getText().toString());
    }

    @Test
    public void holdingTheLockButtonOneSecondUnlocks() throws Exception {
        KeyModule.bond("KEY_CAR");
        launch();
        connectAfterResume();
        // Drains the x sent on connect so the next reads show only lock commands.
        KeyModule.written();

        // Released before the second is up: nothing goes to the key.
        ShadowChoreographer.setPaused(true);
        touchLock(MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        touchLock(MotionEvent.ACTION_UP);
        // Another second after the release shows that no late send happens.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("", KeyModule.written());
        assertEquals(0, main.lockProgressBar.getProgress());
        ShadowChoreographer.setPaused(false);

        // With animations running, holding for one second sends the unlock command once and
        // vibrates for 800 ms; the snackbar text is checked half a second later.
        touchLock(MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("^Lock1#", KeyModule.written());
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(800, shadowOf(vibrator).getMilliseconds());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        TextView snackbar = (TextView) main.findViewById(R.id.snackbar_text);
        assertEquals("Your door is now unlocked!", snackbar.getText().toString());
    }

    @Test
    public void unlockMessageFollowsUrdu() throws Exception {
        prefs.setUrdu(true);
        KeyModule.bond("KEY_CAR");
        launch();
        connectAfterResume();
        touchLock(MotionEvent.ACTION_DOWN);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        TextView snackbar = (TextView) main.findViewById(R.id.snackbar_text);
        // Checking the opening characters is enough to tell the Urdu message from the English one.
        assertTrue(snackbar.getText().toString().startsWith("\u0622\u067e"));
    }

    @Test
    public void pendingSettingsArePushedOnceConnectedThenRestartIsAsked() throws Exception {
        // Seeded as if Settings had saved a new code and a reset while the key was not reachable.
        prefs.setPairCode("123456");
        prefs.setReset(true);
        prefs.setSettingsChanged(true);
        KeyModule.bond("KEY_CAR");
        launch();
        connectAfterResume();
        assertEquals("Applying Settings", shadowOf(main.settingsDialog).getMessage().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Traced: x from the connect, then [Sett1], then the stored code inside the AT+PSWD
        // command, then [Reset1] because reset was true.
        assertEquals("x[Sett1][AT+PSWD=123456][Reset1]", KeyModule.written());
        assertFalse(prefs.isSettingsChanged());
        // After a new code and a reset are sent, the latest dialog asks for a restart.
        assertEquals("Application restart required!!", SettingsAndPatternTest.title());
        assertFalse(main.settingsDialog.isShowing());
        // The pair code must appear in no log message.
        SettingsAndPatternTest.assertNotLogged("123456");
    }

    @Test
    public void settingsWithoutResetOrNewCodeCloseTheApplyingDialogOnceSent() throws Exception {
        prefs.setSettingsChanged(true);
        KeyModule.bond("KEY_CAR");
        launch();
        connectAfterResume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // With only the changed flag set, the stored defaults are sent: the code reads NNNNNN and
        // the reset flag is 0.
        assertEquals("x[Sett1][AT+PSWD=NNNNNN][Reset0]", KeyModule.written());
        assertFalse(main.settingsDialog.isShowing());
        // Nine more seconds show that no alert is created when neither a reset nor a new code was
        // sent.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertNull(main.alertDialog);
    }

    @Test
    public void aLinkThatFailsToCloseEndsTheScreen() throws Exception {
        KeyModule.bond("KEY_CAR");
        // The socket's output stream throws on close, so closing the link on pause fails.
        shadowOf(KeyModule.socket()).setOutputStream(new PipedOutputStream() {
            @Override
            public void close() throws IOException {
                throw new IOException("stuck");
            }
        });
        launch();
        connectAfterResume();
        controller.pause();
        // A close failure on pause must end the screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void linkEventsFollowTheConnection() throws Exception {
        KeyModule.bond("KEY_CAR");
        launch();
        connectAfterResume();
        // A one-element array lets the anonymous receiver set a flag the test can read.
        final boolean[] confirmed = {false};
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                confirmed[0] = true;
            }
        }, new IntentFilter("DisconnectConfirm"));

        // Pausing closes the socket. The disconnect broadcast must then relay DisconnectConfirm
        // locally and reset the connection flag, lock button and label.
        controller.pause();
        assertFalse(KeyModule.socket().isConnected());
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
        assertFalse(ConnectionState.isConnected);
        assertFalse(main.lockButton.isEnabled());
        assertEquals("Connect to device", main.connectButton.getText().toString());

        // A later link-up broadcast on its own restores the connected state and re-enables the
        // lock button.
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConnectionState.isConnected);
        assertTrue(main.lockButton.isEnabled());
    }

    @Test
    public void backIsIgnoredOnlyWhileSettingsWaitForTheKey() {
        prefs.setSettingsChanged(true);
        KeyModule.bond("KEY_CAR");
        launch();
        // The connection flag is set by hand. With settings pending and a connection up, Back is
        // ignored; with no connection, Back finishes as usual.
        ConnectionState.isConnected = true;
        main.onBackPressed();
        assertFalse(main.isFinishing());
        ConnectionState.isConnected = false;
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
