/*
 * Wraps Robolectric's Bluetooth shadows so tests can bond named devices, reach the socket the app
 * connects on, read what the app wrote and reset ConnectionState's static flags. Every helper goes
 * through the default adapter, so the tests and the app under test see the same devices and
 * socket.
 */
package com.evdalio.codeweavers.smartkey;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Test helper: the phone's bonded devices and the key module's socket, through Robolectric's shadows. */
final class KeyModule {
    static final String ADDRESS = "00:11:22:33:44:55";

    private KeyModule() {
    }

    /** Bonds one device per name (none: nothing paired); the first gets ADDRESS. */
    static void bond(String... names) {
        Set<BluetoothDevice> devices = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            // ADDRESS loses its last two characters and gets 55 plus the index appended. The first
            // device therefore gets ADDRESS itself, and the second ends in 56.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS.substring(0, 15) + (55 + i));
            shadowOf(device).setName(names[i]);
            devices.add(device);
        }
        // Replaces any set bonded by an earlier call rather than adding to it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
    }

    /** The shared socket that the app's RFCOMM connect uses. */
    static BluetoothSocket socket() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** What the app has written to the key module since the last call. */
    static String written() throws IOException {
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        // Sizes the buffer to what is available right now, so the read never blocks waiting for
        // more bytes.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        // Decoded with the platform default charset.
        return new String(bytes);
    }

    /** ConnectionState's static fields as a new process has them. */
    static void resetState() {
        ConnectionState.isConnected = false;
        ConnectionState.storedAddress = "";
        ConnectionState.showWelcome = true;
        ConnectionState.isUrdu = false;
        ConnectionState.fromSettings = false;
    }
}
