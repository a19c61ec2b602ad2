package com.evdalio.codeweavers.smartkey;

/**
 * Plain static fields shared by the activities and the connect thread; they return to these values
 * whenever the process restarts.
 */
public class ConnectionState {

    public static boolean isPaired = false;
    public static boolean isSending = false;
    public static boolean showWelcome = true;// to track user is with app for first time.

    public static int counter = 0;

    /**
     * Stays "" until BluetoothLink finds a "KEY_" device.
     */
    public static String storedAddress = "";//to hold address when device is paired
    public static boolean isConnected = false;// indication of bluetooth connection
    public static String defaultPairCode = "NNNNNN";// initial pairing code

    public static  boolean isBusy = false;
    public static boolean isConnecting = false;//an indication that app is trying to establish connection.
    public static boolean isBluetoothOn = false;
    public static boolean isUrdu = false;// language of the demo screen
    public static boolean fromSettings = false;// PatternLockUse opened from Settings sets a new pattern


}
