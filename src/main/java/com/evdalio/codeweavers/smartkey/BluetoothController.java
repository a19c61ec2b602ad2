/*
 * Holds one RFCOMM Bluetooth link to the device whose address is in ConnectionState.storedAddress,
 * and writes text to it. connect() resolves that device, closes any earlier socket, creates a
 * fresh one and hands the blocking connect to connectThread, which runs connectSocket().
 * connectSocket() records progress in ConnectionState.isConnecting and isConnected and broadcasts
 * "ChangeFltBtnColor" locally after each attempt. On success it also opens outputStream and writes
 * "x". send() does nothing until that stream exists, and disconnect() closes the stream and then
 * the socket; errors are either logged or shown as a toast before the activity is finished.
 */
package com.evdalio.codeweavers.smartkey;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothController extends MainActivity {

    /**
     * Static, so every instance shares one context and each new controller replaces it.
     */
    private static Context context;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothSocket bluetoothSocket = null;
    private OutputStream outputStream = null;
    PrefManager prefManager;
    private static String TAG = "connect";
    BluetoothDevice device = null;

    final int state;
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord; the remote device must advertise a
     * service record with this UUID for the connect to succeed.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private StringBuilder messageBuffer;
    /**
     * Replaced on every connect() call, so only the latest attempt's thread is referenced.
     */
    public Thread connectThread;
    MainActivity activity;

    public BluetoothController(Context context) {
        state = 0;
        messageBuffer = new StringBuilder();
        this.context = context;
    }

    /**
     * Only logs, and only on API 23 and above; it has no other effect.
     */
    private void checkBuildVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Log.i(TAG, "checked build version");

        }
    }


    /**
     * activity is the MainActivity that created this controller.
     */
    private void showErrorAndExit(String errorHead, String errorMessage) {

        Toast.makeText(context, errorHead + " - " + errorMessage, Toast.LENGTH_SHORT).show();
        Log.i(TAG, "Exiting Due to error");
        activity.finish();
    }

    /**
     * Writes the message's bytes in the platform default charset. Before connectSocket has opened
     * outputStream the call is silently dropped, and write failures are logged rather than passed
     * to the caller.
     */
    public void send(String message) {
        if (outputStream != null) {

            byte[] msgBuffer = message.getBytes();
            Log.d(TAG, "msgBuffer length is" + msgBuffer.length);
            Log.d(TAG, "...Sending data...");
            try {
                Log.d(TAG, "...Sending data: at 253...");
                outputStream.write(msgBuffer);
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(TAG, "Exception while sending data is  " + e);
            }
        }
    }

    public void connect() {

        // A new PrefManager is built on every call; here it is only used for the log line below.
        prefManager = new PrefManager(context);
        Log.i(TAG, "P-1");

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        checkBuildVersion();

        Log.i(TAG, "Address is already stored:" + prefManager.isAddressSaved());
        Log.i(TAG, "Address is:" + ConnectionState.storedAddress);
        //select paired device address
        Log.i(TAG, "P-2 ");
        // Needs a valid hardware address, such as the one BluetoothLink.checkPairedDevices stores;
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and this method
        // does not catch it.
        device = bluetoothAdapter.getRemoteDevice(ConnectionState.storedAddress);
        // Discovery is stopped first because an active scan slows down a connection attempt.
        bluetoothAdapter.cancelDiscovery();
        Log.i(TAG, "P-3");

        Log.i(TAG, "P-4");
        // close a previously opened socket
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
                // Waits 500 ms after closing the old socket before a new one is created.
                Thread.sleep(500);
                Log.d(TAG, "connectWithCar: Previous btSocket CLOSED");
            } catch (IOException e2) {
                e2.printStackTrace();
                Log.d(TAG, "socket close exeception" + e2);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt(); // restore interrupt status
            }
        }
        // create outgoing port
        try {
            // Only creates the socket; the blocking connect happens later on connectThread.
            bluetoothSocket = device.createRfcommSocketToServiceRecord(sppUuid);
            Log.i(TAG, "P-5");

        } catch (IOException e) {
            e.printStackTrace();
            // On failure bluetoothSocket keeps its previous value, which may be null or the socket
            // closed above, so no connect is tried.
            showErrorAndExit("Fatal Error", "In onResume() and socket create failed: " + e.getMessage() + ".");
            return;
        }

        // Catches every Exception from connectSocket, so an unchecked failure on the worker thread
        // is logged instead of ending the process.
        Runnable connectRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "P-6");
                    connectSocket();

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "Exeption caught in thread connect" + e);
                }
            }
        };

        // connect on a background thread
        connectThread = new Thread(connectRunnable);
        // connect() returns at once; callers learn the outcome through ConnectionState.isConnected
        // and the "ChangeFltBtnColor" broadcast.
        connectThread.start();

    }

    public void connectSocket() {

        // Stays true while the attempt runs and is cleared at the end of this method.
        ConnectionState.isConnecting = true;
        try {
            Log.i(TAG, "P-7  btSocket is " + bluetoothSocket);
            // Blocks until the link is up, or throws IOException if it is refused or times out.
            bluetoothSocket.connect();
            if (bluetoothSocket.isConnected()) {
                Log.i(TAG, "P-8");
                ConnectionState.isConnected = true;
                // The same broadcast is also sent on failure, so receivers must read
                // ConnectionState.isConnected to tell the two cases apart.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ChangeFltBtnColor"));
            }
            Log.d(TAG, "...Connection established and data link opened...");
        } catch (IOException e) {
            Log.i(TAG, "Exeption is: " + e.toString());
            e.printStackTrace();
            Log.i(TAG, "P-9");
            ConnectionState.isConnected = false;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ChangeFltBtnColor"));
            try {
                // The failed socket is closed here; the isConnected check below then skips setting
                // up the stream.
                bluetoothSocket.close();
                Log.i(TAG, "P-10");
            } catch (IOException e2) {
                e2.printStackTrace();
                showErrorAndExit("Fatal Error", "In onResume() and unable to close socket during connection failure" + e2.getMessage() + ".");
            }
        }
        if (bluetoothSocket.isConnected()) {
            //Code to create output stream for send data
            try {
                Log.i(TAG, "P-11");
                // Only reached with a connected socket; send() depends on this field being
                // non-null.
                outputStream = bluetoothSocket.getOutputStream();

            } catch (IOException e) {
                e.printStackTrace();
                showErrorAndExit("Fatal Error", "In onResume() and output stream creation failed:" + e.getMessage() + ".");
            }
            // The first write on the new link goes through send(), using the stream just obtained.
            send("x");
        }

        ConnectionState.isConnecting = false;// end of connection await

    }

    /**
     * Closes the stream before the socket; outputStream is not cleared, so later send calls
     * hit an IOException that is only logged.
     */
    public void disconnect() {
        Log.d(TAG, "...In onPause()...");

        if (outputStream != null) {
            Log.d(TAG, "outStream != null");
            try {
                Log.i(TAG, "outStream Closed");
                outputStream.close();
            } catch (IOException e2) {
                e2.printStackTrace();
                // A failure here shows a toast and finishes the activity, but the socket close
                // below is still attempted.
                showErrorAndExit("Fatal Error", "In onPause() and failed to flush output stream: " + e2.getMessage() + ".");
            }
        }
        if (bluetoothSocket != null) {
            try {
                Log.d(TAG, "  btSocket.close();");
                bluetoothSocket.close();
            } catch (IOException e3) {
                e3.printStackTrace();
                showErrorAndExit("Fatal Error", "In onPause() and failed to close socket." + e3.getMessage() + ".");
            }
        }
    }
}
