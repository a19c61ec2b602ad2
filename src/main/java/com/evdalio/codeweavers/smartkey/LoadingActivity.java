/*
 * Splash screen that asks the default Bluetooth adapter, when one exists, to turn on, then after
 * about one second opens WelcomeActivity and finishes itself. The countdown timer is kept in a
 * field so that onDestroy can cancel it.
 */
package com.evdalio.codeweavers.smartkey;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class LoadingActivity extends AppCompatActivity {
    private static String TAG = "Loading";
    CountDownTimer splashTimer;
    private BluetoothAdapter bluetoothAdapter = null;

    void checkBluetoothState() {
        if (ConnectionState.isConnected) {
            //do nothing
        }
    }

    void checkBluetoothEnabled() {
        if (ConnectionState.isBluetoothOn) {
            //do nothing
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // devices without Bluetooth have no default adapter
        if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
        }
        // onFinish runs about 1010 ms after start; finish() removes the splash screen from the
        // back stack, so Back from WelcomeActivity does not return here.
        splashTimer = new CountDownTimer(1010, 1005) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "LoadingActivity Completed");
                checkBluetoothEnabled();
                checkBluetoothState();
                Intent intent = new Intent(getBaseContext(), WelcomeActivity.class);
                startActivity(intent);
                finish();
            }
        }.start();

    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a pending onFinish from starting WelcomeActivity after this screen is
        // gone.
        splashTimer.cancel();
        super.onDestroy();
    }
}
