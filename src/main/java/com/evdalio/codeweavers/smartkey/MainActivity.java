/*
 * Runs the main screen of a Bluetooth key app. It tracks the link to a paired device, sends a lock
 * command when a button is held, and pushes saved settings to the device. System ACL broadcasts
 * set the static ConnectionState.isConnected flag. Those broadcasts and a local
 * "ChangeFltBtnColor" broadcast both repaint the connect button and enable or disable the lock
 * button from that flag. onResume shows a connecting dialog, registers the local receiver and,
 * after a delay, either opens the system Bluetooth settings or reconnects. onPause undoes these
 * steps. Incoming text reaches the static messageHandler and is buffered until a '#' arrives.
 */
package com.evdalio.codeweavers.smartkey;

import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static String logTag = "Main";
    
    /**
     * Public and static, so it can be reached without a reference to this activity. Each onCreate
     * replaces it with a handler bound to the newest instance.
     */
    public static Handler messageHandler;

    /**
     * Milliseconds onResume waits before it checks pairing and reconnects.
     */
    private static int connectCheckDelay = 2000;
    final int initialState = 0;
    
    public ImageButton lockButton;

    ProgressBar lockProgressBar;
    ObjectAnimator progressAnimator;
    /**
     * lockTimer is reassigned both by the lock button and by sendSavedSettings. settingsTimer
     * drives the nine-second timeout of the settings dialog.
     */
    CountDownTimer lockTimer, settingsTimer;
    
    NavigationView navigationView;
    ImageView messageImageView;
    
    AlertDialog alertDialog;
    /**
     * connectingDialog is created only in showConnectingDialog. onPause and refreshReceiver call
     * isShowing on it without a null check, so onResume must have shown it first.
     */
    ProgressDialog connectingDialog, settingsDialog;

    BluetoothController bluetoothController;
    Handler delayHandler;
    PrefManager settings;
    
    private Dialog helpDialog;
    boolean ready = false;

    /**
     * Null until onResume fetches the default adapter. ensureBluetoothEnabled, showRestartDialog
     * and onDestroy all use it.
     */
    private BluetoothAdapter bluetoothAdapter = null;

    boolean dataSent = false;

    BluetoothDevice bluetoothDevice = null;

    /**
     * Fades from full to 30% opacity. setupLockButton sets 600 ms and a repeat count of 2, so the
     * fade plays three times.
     */
    private AlphaAnimation fadeAnimation = new AlphaAnimation(1F, 0.3F);
    Button connectButton;

    BroadcastReceiver refreshReceiver;
    /**
     * Holds text chunks across several messageHandler messages until a '#' arrives.
     */
    private StringBuilder receivedBuffer = new StringBuilder();

    boolean receivedFlag = false;

    int commandIndex = 0;
    String commandToSend;
    /**
     * Holds three bracketed segments: settings marker, password command and reset flag.
     * sendSavedSettings fills them and joins them in this order.
     */
    String[] commandParts = {"", "", "[Reset0]"};

    BluetoothLink bluetoothLink;
    /**
     * Registered in onCreate for ACL connect, disconnect-requested and disconnect. Registered this
     * way, it runs on the main thread, so it can change views directly.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
              // The shared flag is set first because updateConnectButtonText reads it.
              ConnectionState.isConnected = true;  enableLock();
              updateConnectButtonText();
                Log.i(logTag, "ACTION_ACL_CONNECTED");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d(logTag, "onReceive: ACTION_ACL_DISCONNECTED");
                try{
                    // Passes the disconnect on to local listeners as "DisconnectConfirm". A
                    // failure is only logged, so the state update below still runs.
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(new Intent("DisconnectConfirm"));
                }catch (Exception e){
                    Log.d(logTag, "onReceive: Exception is " + e.getMessage());
                }
                // The flag is cleared before updateConnectButtonText, so the button shows the
                // disconnected text.
                ConnectionState.isConnected = false; disableLock();
                updateConnectButtonText();
            }
        }
    };

    /**
     * removeBond is not part of the public BluetoothDevice API, so it is looked up and called
     * through reflection. Any failure, including a missing method, is only logged.
     */
    private void removeBond(BluetoothDevice bluetoothDevice) {
        try {
            Method m = bluetoothDevice.getClass().getMethod("removeBond", (Class<?>[]) null);
            m.invoke(bluetoothDevice, (Object[]) null);
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
    }

    /**
     * Joins title and message with " - " in a short toast, then finishes the activity.
     */
    private void showErrorAndExit(String title, String errorMsg) {
        Toast.makeText(this, title + " - " + errorMsg, Toast.LENGTH_SHORT).show();
        Log.i(logTag, "Exiting Due to error");
        finish();
    }

    /**
     * Does nothing when already connected. Otherwise it greys the button and starts a connect. The
     * button turns to the primary colour later, through enableLock or the local refresh broadcast.
     */
    private void requestConnection() {
        Log.i(logTag, "onConnectPressed Called");
        if (!ConnectionState.isConnected) {
            Log.i(logTag, "p_1 in MainActivity");
            connectButton.setBackgroundColor(getResources().getColor(R.color.grey_floating_button));
            bluetoothController.connect();
        }
    }

    /**
     * The null check is needed because settingsDialog exists only after showSettingsApplyingDialog
     * has run.
     */
    private void dismissSettingsDialog() {
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.cancel();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The controller is given a back-reference to this activity right after it is built.
        bluetoothController = new BluetoothController(getBaseContext());
        bluetoothController.activity = this;
        settings=new PrefManager(MainActivity.this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // ACL events keep ConnectionState.isConnected, the lock button and the connect button in
        // step with the link.
        registerReceiver(this.connectionReceiver, filter);

        Log.i(logTag,"Number 1");
        // The layout must be set before any findViewById below, including the calls in initViews.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_action_black_horse_1);

        // Collects incoming data until a '#' terminator arrives
        messageHandler = new Handler() {
            public void handleMessage(Message message) {
                // Only code 0 carries text; any other code is ignored.
                if (message.what == 0) {
                    String stringReceived = (String) message.obj;
                    receivedBuffer.append(stringReceived);

                    // Example: the chunks "AB" and then "C#D" give the buffer "ABC#D". breakIndex
                    // is 3 and the message is "ABC".
                    int breakIndex = receivedBuffer.indexOf("#");

                    // A '#' completes a message. The whole buffer is then cleared, so anything
                    // after that '#' in the same chunk is dropped.
                    if (breakIndex >= 0) {
                        String receivedString_substring = receivedBuffer.substring(0, breakIndex);

                        // charAt(0) is in range here because a '#' was found, so the buffer is not
                        // empty.
                        if (receivedBuffer.charAt(0) == '&') {

                            String minString = receivedBuffer.substring(2, 3);
                            String hourString = receivedBuffer.substring(5, 6);
                            String dayString = receivedBuffer.substring(8, 9);
                            String dateString = receivedBuffer.substring(11, 12);

                        }
                        receivedBuffer.delete(0, receivedBuffer.length());
                    }
                }
            }
        };

        // Must run before updateLockState, because enableLock and disableLock use lockButton.
        initViews();
        bluetoothLink = new BluetoothLink(this.getApplicationContext());
        // Reads the paired devices so that isPaired in the click listener has a result.
        bluetoothLink.checkPairedDevices();
        // Must be assigned before updateConnectButtonColor, updateLockState and
        // updateConnectButtonText below, which all use it.
        connectButton = (Button) findViewById(R.id.connect_btn_id);
        connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                requestConnection();
                // The connecting dialog is shown only when not yet connected and a KEY_ device is paired.
                // refreshReceiver or onPause dismisses it.
                if (!ConnectionState.isConnected && bluetoothLink.isPaired()) {
                    sendSavedSettings();
                    showConnectingDialog();
                }
            }
        });

updateConnectButtonColor();
        updateLockState();

        // Chooses the message image for the saved language.
        if(settings.isUrdu())
        {
            messageImageView.setImageResource(R.drawable.urdumessage);
        }
        else { messageImageView.setImageResource(R.drawable.englishmessage); }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        // Called after the listener is set, so the toolbar icon matches the current drawer state.
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);
        updateConnectButtonText();
        updateMenuIcons();
        Log.i(logTag,"Number 2");

        setupLockButton();
        showHelpDialog();

    }

    /**
     * Returns true without inflating anything, so the options menu stays empty.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * When bluetoothLink reports a paired device, the device's Bluetooth adapter is turned off.
     * The receiver registered in onCreate is then removed.
     */
    protected void onDestroy() {
        if (this.bluetoothLink.isPaired()) {
            this.bluetoothAdapter.disable();
        }
        this.unregisterReceiver(this.connectionReceiver);
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The settings item is consumed without any action; every other item goes to the
        // superclass.
        return id == R.id.action_settings || super.onOptionsItemSelected(menuItem);
    }

    protected void onPause() {

        if (this.bluetoothLink.isPaired()) {
            // Disconnects only when a paired device exists, the same test onDestroy uses.
            this.bluetoothController.disconnect();
        }

        if (this.connectingDialog.isShowing()) {
            this.connectingDialog.dismiss();
        }

        if (delayHandler != null) {
            // Runnables posted with postDelayed are queued as messages with code 0, so this call
            // drops the pending check from onResume.
            delayHandler.removeMessages(0);
        }

        // Pairs with registerLocalReceiver in onResume.
        unregisterLocalReceiver();
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        registerLocalReceiver();
        try {
            // Each resume builds a new dialog and overwrites the reference to any earlier one.
            showConnectingDialog();
        } catch (Exception ignored) {
        }

        // Fetched here, before the delayed check below uses it.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A new handler on each resume; onPause clears what is still pending on it.
        delayHandler = new Handler();
        // After connectCheckDelay (2000 ms): if no KEY_ device is paired, leave for the system Bluetooth
        // screen. Otherwise reconnect, but only to a device address already known.
        delayHandler.postDelayed(new Runnable() {
            public void run() {
                // Bluetooth is turned on before the paired devices are read.
                ensureBluetoothEnabled();
                bluetoothLink.checkPairedDevices();

                if (!bluetoothLink.isPaired()) {

                        if (MainActivity.this.connectingDialog.isShowing()) {
                            Log.i(logTag, "GoToBluetoothSettings() called in onResume");
                        }
                        // The dialog is cancelled before the settings screen opens;
                        // gotoBluetoothSettings also finishes this activity.
                        MainActivity.this.connectingDialog.cancel();
                        gotoBluetoothSettings();
                }else {
                    // A null address means there is no device to reconnect to yet, so the user
                    // must press connect.
                    if (ConnectionState.storedAddress != null) {
                        bluetoothController.connect();
                    }
                }
            }
        }, connectCheckDelay);}

    /**
     * Caches views from activity_main, so it must run after setContentView.
     */
    void initViews() {
        lockButton = (ImageButton) findViewById(R.id.lockbtn);
        lockProgressBar = (ProgressBar) findViewById(R.id.progressBar_Lockbtn);
        navigationView= (NavigationView) findViewById(R.id.nav_view);
        messageImageView= (ImageView) findViewById(R.id.message_imageview);
}

    /**
     * The colour depends only on the shared connection flag.
     */
    public void updateConnectButtonColor() {
        if (!ConnectionState.isConnected) {
            connectButton.setBackgroundColor(getResources().getColor(R.color.grey_floating_button));
        } else {
            connectButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
    }

  /**
   * Text is chosen by language and connection state. The Urdu texts are written as Unicode
   * escapes.
   */
  void updateConnectButtonText()
    {
        if(!settings.isUrdu()) {
            if (!ConnectionState.isConnected) {
                connectButton.setText("Connect to device");
            } else {
                connectButton.setText("Connected");
            }
        } else {
            if (settings.isUrdu()){
                if (!ConnectionState.isConnected) {
                    connectButton.setText("\u0631\u0627\u0628\u0637\u06c1 \u0645\u0646\u0633\u0644\u06a9 \u06a9\u0631\u06cc\u06ba");
                } else {
                    connectButton.setText("\u0631\u0627\u0628\u0637\u06c1 \u0645\u0646\u0633\u0644\u06a9 \u06be\u06d2");
                }
            }
        }
  }

  void showHelpDialog()
  {
      // showWelcome stays true until "got it" is tapped, so the help appears on each creation until
      // then.
      if(ConnectionState.showWelcome) {
          LayoutInflater inflater = this.getLayoutInflater();
          RelativeLayout viewContainer = new RelativeLayout(this);
          // Inflated with no parent, then placed in a RelativeLayout container that fills the
          // dialog.
          viewContainer.addView(inflater.inflate(R.layout.help_1_layout, null));

          helpDialog = new Dialog(MainActivity.this, R.style.DialogTheme);
          // Window features must be requested before any content is added, so this comes before
          // addContentView.
          helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          helpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                  Color.TRANSPARENT));
          helpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
              }
          });

          helpDialog.addContentView(viewContainer, new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.MATCH_PARENT,
                  RelativeLayout.LayoutParams.MATCH_PARENT));

          // Looked up only after addContentView, since the button is part of that content.
          Button gotItButton1 = (Button) helpDialog.findViewById(R.id.got_it_btn_1);

          final RelativeLayout help_1_Layout = (RelativeLayout) helpDialog.findViewById(R.id.help_1_Relativelayout);
          gotItButton1.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  helpDialog.dismiss();
                  ConnectionState.showWelcome=false;
              }
          });
          helpDialog.show();
      }
  }

    /**
     * Built through ProgressDialog.show with no title or message, then its content is replaced by
     * a custom layout. It cannot be cancelled, so only code closes it: refreshReceiver, onPause or
     * the delayed check in onResume.
     */
    void showConnectingDialog(){
        Log.d(logTag, "showConnectingProgressDialog: called");
        connectingDialog = ProgressDialog.show(MainActivity.this, null, null);
        connectingDialog.setContentView(R.layout.connecting_progressgialog);
        connectingDialog.setCancelable(false);
    }

    /**
     * Keeps the lock button in step with the shared flag.
     */
    void updateLockState() {
        if (ConnectionState.isConnected) {
            enableLock();
        } else if (!ConnectionState.isConnected) {
            disableLock();
        }
    }

    /**
     * Also turns the connect button to the primary colour, so both buttons show the connected
     * state together.
     */
    void enableLock() {
        lockButton.setEnabled(true);
        lockButton.setAlpha(1F);
        connectButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Also greys the connect button, so both buttons show the disconnected state together.
     */
    void disableLock() {
        lockButton.setEnabled(false);
        lockButton.setAlpha(0.4F);
        connectButton.setBackgroundColor(getResources().getColor(R.color.grey_floating_button));
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and OK always leads to a restart.
     */
    void showRestartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Application restart required!!");
        builder.setMessage("Click OK to restart application.");
        builder.setCancelable(false);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Needs ConnectionState.storedAddress and the adapter obtained in onResume. The
                // bond is removed before restarting, so the device pairs again afterwards.
                bluetoothDevice = bluetoothAdapter.getRemoteDevice(ConnectionState.storedAddress);
                removeBond(bluetoothDevice);
                restartApp();
            }
        });
        builder.show();
    }

    // Schedules LoadingActivity to start in one second, then kills the process
    void restartApp() {
        // FLAG_CANCEL_CURRENT replaces any earlier intent with request code 123456. RTC_WAKEUP
        // takes wall-clock milliseconds. The alarm must be set before System.exit ends the
        // process.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 123456, new Intent(this, LoadingActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, mPendingIntent);
        // System.exit ends the whole process at once, and the lifecycle callbacks of this activity
        // do not run.
        System.exit(0);
    }

    /**
     * Opens the system Bluetooth settings and finishes this activity, so it is not left beneath
     * that screen.
     */
    public void gotoBluetoothSettings() {
        Log.i(logTag, "GotoBluetoothSettings");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intent);
        finish();
    }


    /**
     * A null adapter means the device has no Bluetooth, so the app exits. Otherwise enable() is
     * called again and again until isEnabled() returns true, and the method returns only then.
     */
    public void ensureBluetoothEnabled() {
        Log.i(logTag, "Checking bluetooth state");
        if (bluetoothAdapter == null) {
            showErrorAndExit("Fatal Error", "Bluetooth Not supported. Aborting.");
        } else {
            while (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
                Log.d(logTag, "...Enabling Bluetooth...");
            }
        }
    }

    /**
     * Each item either opens another screen or switches the language. The drawer closes after
     * every item, and returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.faqs) {
            startActivity(new Intent(MainActivity.this,FAQsActivity.class));
        } else if (id == R.id.contact) {
            startActivity(new Intent(MainActivity.this, ContactActivity.class));
        } else if (id == R.id.other_smart_devices) {
            startActivity(new Intent(MainActivity.this, OtherDevicesActivity.class));
        } else if (id == R.id.settings) {
            startActivity(new Intent(MainActivity.this,SettingsActivity.class));
        } else if (id == R.id.facebook_icon) {
            try {
                Intent facebookMainActivityIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("fb://facewebmodel/f?href=http://www.facebook.com/example-page"));
                startActivity(facebookMainActivityIntent);
            } catch (Exception e) {
                // If the Facebook app cannot open the page, open it in the web browser instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://www.facebook.com/example-page/")));
            }
        } else if (id == R.id.urdu) {
            // Switching language updates everything that depends on it, including the button text,
            // both checkbox icons and the message image, without recreating the activity.
            settings.setUrdu(true);
            updateConnectButtonText();
            item.setIcon(R.drawable.ic_check_box_24dp);
            navigationView.getMenu().findItem(R.id.english).setIcon(R.drawable.ic_check_box_outline_blank_24dp);
            messageImageView.setImageResource(R.drawable.urdumessage);

        } else if (id == R.id.english) {
            settings.setUrdu(false);
            updateConnectButtonText();
            item.setIcon(R.drawable.ic_check_box_24dp);
            navigationView.getMenu().findItem(R.id.urdu).setIcon(R.drawable.ic_check_box_outline_blank_24dp);
            messageImageView.setImageResource(R.drawable.englishmessage);

        } else if (id == R.id.about) {
            startActivity(new Intent(MainActivity.this,UnicornDevicesActivity.class));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }else if (settings.isSettingsChanged() && !ConnectionState.isConnected) {
            super.onBackPressed();}
        else if (!settings.isSettingsChanged() && !ConnectionState.isConnected) {
            super.onBackPressed();}
        else if (!settings.isSettingsChanged() && ConnectionState.isConnected) {
            super.onBackPressed();}
    }

    void setupLockButton(){
        final Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        MediaPlayer.create(MainActivity.this, R.raw.carlock);
        MediaPlayer.create(MainActivity.this, R.raw.carlock_short);
        // 600 ms per pass, repeated twice, gives about 1.8 seconds of fading.
        this.fadeAnimation.setDuration(600);
        this.fadeAnimation.setRepeatCount(2);

        // The lock command is sent only after the button is held for one second
        this.lockButton.setOnTouchListener(new View.OnTouchListener() {
            // Returning true on ACTION_DOWN is what makes the later ACTION_UP and ACTION_CANCEL
            // events reach this listener.
            public boolean onTouch(final View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // The bar runs from 0 to 1000 over 1000 ms, matching the 1000 ms timer, so it
                    // is full just as the command is sent.
                    MainActivity.this.progressAnimator = ObjectAnimator.ofInt(MainActivity.this.lockProgressBar, "progress", 0, 1000);
                    MainActivity.this.progressAnimator.setDuration(1000);
                    MainActivity.this.progressAnimator.start();
                    MainActivity.this.lockButton.setBackgroundResource(R.drawable.key_pressed);
                    // 1000 ms with ticks every 500 ms. onTick does nothing, so only onFinish
                    // matters.
                    MainActivity.this.lockTimer = new CountDownTimer(1000, 500){
                        public void onFinish() {
                            // Outgoing commands end with '#', the same terminator messageHandler
                            // looks for in incoming text.
                            MainActivity.this.bluetoothController.send("^Lock1#");
                            vibrator.vibrate(800);
                            view.startAnimation(MainActivity.this.fadeAnimation);
                            MainActivity.this.lockButton.setBackgroundResource(R.drawable.key);
                            if (MainActivity.this.settings.isUrdu()) {
                                showSnackbar("\u0622\u067e \u06a9\u06d2 \u062f\u0631\u0648\u0627\u0632\u06d2 \u06a9\u0627 \u0644\u0627\u06a9 \u06a9\u06be\u0644 \u0686\u06a9\u0627 \u06be\u06d2!", Snackbar.LENGTH_LONG);
                            }else {
                                // The English text goes through the Spanned overload and the Urdu
                                // text through the String overload, which aligns its text.
                                showSnackbar(Html.fromHtml("Your door is now unlocked!"), Snackbar.LENGTH_SHORT);
                            }
                        }

                        public void onTick(long millisUntilFinished) {
                        }
                    }.start();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    MainActivity.this.lockButton.setBackgroundResource(R.drawable.key);
                    MainActivity.this.lockProgressBar.setProgress(0);
                    // progressAnimator and lockTimer are set on ACTION_DOWN, which always comes
                    // before these events.
                    MainActivity.this.progressAnimator.cancel();
                    MainActivity.this.lockTimer.cancel();
                }
                return true;
            }
        });
    }

    /**
     * Refuses a second dialog while one is showing. The timer then ticks every 100 ms for 9
     * seconds. onTick stops it as soon as the dialog is gone, for example when sendSavedSettings
     * dismisses it after one second. The timeout alert therefore appears only if the dialog is
     * still up after 9 seconds.
     */
    public void showSettingsApplyingDialog() {
        Log.d(logTag, "showSettingsApplyingProgressDialog: called");
        if (settingsDialog != null && settingsDialog.isShowing()) {
            Log.d(logTag, "showSettingsApplyingProgressDialog: Request to show multiple settingsApplyingDialog denied");
        } else {

            settingsDialog = new ProgressDialog(MainActivity.this);

            settingsDialog.setMessage("Applying Settings");
            settingsDialog.setCancelable(false);
            try {
                // A dialog is not shown on a finishing activity, because its window may already be
                // going away.
                if (!isFinishing()) {
                    settingsDialog.show();
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            settingsTimer = new CountDownTimer(9000, 100){
                public void onFinish() {
                    if (settingsDialog.isShowing() && settingsDialog != null) {
                        alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                        alertDialog.setTitle("Setting Not Applied!");
                        alertDialog.setMessage("Please try again.");
                        // The neutral button is widened to full width below.
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.cancel();
                            }
                        });
                        // The progress dialog is dismissed before the failure alert is shown.
                        dismissSettingsDialog();
                        alertDialog.show();

                        // AlertDialog creates its buttons during show(), so the button can only be
                        // widened after that call.
                        Button OKbutton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        LinearLayout.LayoutParams OKbuttonLL = (LinearLayout.LayoutParams) OKbutton.getLayoutParams();
                        OKbuttonLL.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        OKbutton.setLayoutParams(OKbuttonLL);
                    }
                }

                public void onTick(long millisUntilFinished) {
                    if(!settingsDialog.isShowing()){
                        settingsTimer.cancel();
                    }
                }
            }.start();
}
}

    void showSnackbar(Spanned message,int length)
    {
        // Shows the formatted message with default alignment.
        Snackbar.make(findViewById(R.id.mainActivity_coordinator_layout), message, length).show();
    }

    /**
     * Aligns the text to the end of the view, which suits right-to-left text. Before API 17 it
     * falls back to right gravity.
     */
    void showSnackbar(String message,int length)
    {
        Snackbar snackbar=Snackbar.make(findViewById(R.id.mainActivity_coordinator_layout), message, length);
        View snackBarView = snackbar.getView();
        TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        }else {
            textView.setGravity(Gravity.RIGHT);
        }
        snackbar.show();
    }

    /**
     * Ticks the checkbox icon of the saved language and clears the other one.
     */
    void updateMenuIcons(){
        if(this.settings.isUrdu()){
            navigationView.getMenu().findItem(R.id.urdu).setIcon(R.drawable.ic_check_box_24dp);
            navigationView.getMenu().findItem(R.id.english).setIcon(R.drawable.ic_check_box_outline_blank_24dp);
        } else {
            navigationView.getMenu().findItem(R.id.english).setIcon(R.drawable.ic_check_box_24dp);
            navigationView.getMenu().findItem(R.id.urdu).setIcon(R.drawable.ic_check_box_outline_blank_24dp);
        }
    }

    /**
     * Acts only when there are unsaved changes and the device is connected. Example: pair code
     * 1234 with reset off builds "[Sett1][AT+PSWD=1234][Reset0]". The log prints the password as
     * asterisks.
     */
    public void sendSavedSettings() {
        if (this.settings.isSettingsChanged()) {
            if (ConnectionState.isConnected) {
                Log.i(logTag, "SendSavedSettingsToCar() called");

                this.commandParts[0] = "[Sett1]";
                this.commandParts[1] = "[AT+PSWD=" + this.settings.getPairCode() + "]";
                if (this.settings.isReset()) {
                    this.commandParts[2] = "[Reset1]";
                } else {
                    this.commandParts[2] = "[Reset0]";
                }
                this.commandToSend = this.commandParts[0] + this.commandParts[1] + this.commandParts[2];
                Log.i(logTag, "Saved Data sent = " + this.commandParts[0] + "[AT+PSWD=******]" + this.commandParts[2]);
                // The command goes out one second later. The timer is stored in lockTimer.
                this.lockTimer = new CountDownTimer(1000, 500) {
                    public void onFinish() {
                        MainActivity.this.bluetoothController.send(MainActivity.this.commandToSend);
                        Log.i(logTag, "timer completed to send data");
                        // Clearing the changed flag stops later refresh broadcasts from sending
                        // the same settings again.
                        MainActivity.this.settings.setSettingsChanged(false);
                        MainActivity.this.dataSent = true;
                        MainActivity.this.dismissSettingsDialog();
                        // A restart is needed only if reset was requested or the password differs
                        // from the default.
                        if (MainActivity.this.settings.isReset() || !MainActivity.this.settings.getPairCode().equals(ConnectionState.defaultPairCode)) {
                            try{
                                if(!isFinishing()) {
                                    showRestartDialog();
                                }
                            }catch (Exception e){
                                // If the restart dialog cannot be shown, the app restarts without
                                // asking.
                                restartApp();
                                e.printStackTrace();
                            }
                        }
                    }

                    public void onTick(long millisUntilFinished) {

                    }
                }.start();
                // The progress dialog appears right away, while the one-second send timer is still
                // running.
                showSettingsApplyingDialog();
            }
        }
    }

    /**
     * Builds a new receiver on each call. Each "ChangeFltBtnColor" broadcast repaints both
     * buttons, tries to send pending settings and closes the connecting dialog.
     */
    private void registerLocalReceiver(){
        refreshReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                updateConnectButtonColor();
                updateLockState();
                sendSavedSettings();
                if(connectingDialog.isShowing()) {
                    try {
                        Log.d(logTag, "onReceive: progressDialog.dismiss()");
                        connectingDialog.dismiss();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(refreshReceiver, new IntentFilter("ChangeFltBtnColor"));
        Log.d(logTag, "registerLocalBroadcastReceiver: ");
    }

    /**
     * Removes the receiver built by the most recent registerLocalReceiver call.
     */
    private void unregisterLocalReceiver(){
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(refreshReceiver);
        Log.d(logTag, "unregisterLocalBroadcastReceiver: ");
    }
}
