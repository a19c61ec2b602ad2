package com.evdalio.codeweavers.smartkey;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.Set;

/**
 * Looks for a bonded device whose name starts with "KEY_" and stores its address in
 * ConnectionState.storedAddress.
 */
public class BluetoothLink {

    private Boolean paired = false;
    /**
     * Static, so it is shared by all instances and replaced by each constructor.
     */
    private static Context context;
    private BluetoothAdapter bluetoothAdapter = null;
    PrefManager prefManager;
    private static String TAG = "CPD";

    public BluetoothLink(Context context) {
        this.context = context;
    }

    public void checkPairedDevices() {

        prefManager = new PrefManager(context);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.i(TAG, "getDeviceName() called in CheckPairedDevice");
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        // Check paired devices. select device by matching its name prefix.
        if (pairedDevices.size() > 0) {
            // There are paired devices. Get the name and address of each paired device.
            for (BluetoothDevice device : pairedDevices) {

                String deviceName = device.getName();
                Log.i(TAG, "Device name :" + deviceName);

                // Taking at most 4 characters keeps substring from throwing on names shorter than
                // the prefix; a device whose name is not available does not match.
                if (deviceName != null && deviceName.substring(0, Math.min(deviceName.length(), 4)).equals("KEY_")) {
                    Log.e("Paired with", ":  " + deviceName);
                    ConnectionState.storedAddress = device.getAddress();
                    Log.i(TAG, "stored address is =" + ConnectionState.storedAddress);

                    // The bond state is only logged; it does not affect paired.
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        Log.i(TAG, "bonded");
                    } else {
                        Log.i(TAG, "not bonded");
                    }
                    // isAddressSaved() defaults to true, so this writes only after false has been
                    // stored.
                    if (!(prefManager.isAddressSaved())) {
                        prefManager.saveAddress();
                    }
                    // The first matching device wins; later devices are not examined.
                    paired = true;
                    break;

                } else {
                    // A non-matching device seen before a match resets the flag; with no bonded
                    // devices at all, paired keeps its previous value.
                    paired = false;
                }

            }
        } else {
            Log.i(TAG, "No Paired device found");
        }

    }

    /**
     * Result of the last checkPairedDevices() call; false before the first one.
     */
    public  Boolean isPaired(){
        return paired;
    }


}
