/*
 * Main screen of the app, showing a toolbar, a navigation drawer, a connect button and a lock key
 * that reacts to a one-second press and hold. onCreate inflates the layout, binds the views, wires
 * the drawer toggle and registers this activity as the drawer's item listener, then installs the
 * lock key's touch handler. Drawer selections start other screens, open a web page, or switch
 * language through the shared ConnectionState.isUrdu flag. updateConnectText and
 * updateLanguageMenu read that flag to relabel the connect button and the language check boxes.
 * The lock key's down and up events share a progress animator and a countdown timer.
 */
package com.evdalio.codeweavers.smartkey;

import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

public class DemoActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    private static String TAG = "Main";
    public ImageButton lockButton;
    ProgressBar lockProgressBar;
    ObjectAnimator progressAnimator;
    CountDownTimer pressTimer;
    NavigationView navigationView;
    Button connectButton;
    private BluetoothAdapter bluetoothAdapter = null;
    boolean isLocked = false;
    BluetoothDevice bluetoothDevice = null;
    /**
     * Fades a view from full to 30% opacity; setupLockButton gives it 600 ms and a repeat count of
     * 2, so one run plays three times, about 1.8 s in total.
     */
    private AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.3f);
    final int mode = 0;
    private StringBuilder textBuilder = new StringBuilder();
    boolean busy = false;
    int count = 0;
    String commandBuffer[] = new String[]{"", "", "[Reset0]"};

    /**
     * Every branch falls through to the code after the if chain. Any item, even one no branch
     * matches, ends in drawer.closeDrawer(Gravity.START) and returns true, which shows the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.faqs) {
            startActivity(new Intent(DemoActivity.this, FAQsActivity.class));
        } else if (id == R.id.contact) {
            startActivity(new Intent(DemoActivity.this, ContactActivity.class));
        } else if (id == R.id.other_smart_devices) {
            startActivity(new Intent(DemoActivity.this, OtherDevicesActivity.class));
        } else if (id == R.id.settings) {
            startActivity(new Intent(DemoActivity.this, SettingsActivity_forDemo.class));
        } else if (id == R.id.facebook_icon) {
            try {
                // open the page in the Facebook app if possible
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodel/f?href=" + "http://www.facebook.com/example-page")));
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example-page/")));
            }
        } else if (id == R.id.urdu) {
            // The shared flag is set first because updateConnectText and updateLanguageMenu both
            // read it.
            ConnectionState.isUrdu = true;
            updateConnectText();
            updateLanguageMenu();
            // These two setIcon calls run after updateLanguageMenu, so they decide the final
            // icons: the tapped item checked, the other one blank.
            item.setIcon(R.drawable.ic_check_box_24dp);
            navigationView.getMenu().findItem(R.id.english).setIcon(R.drawable.ic_check_box_outline_blank_24dp);
        } else if (id == R.id.english) {
            ConnectionState.isUrdu = false;
            updateConnectText();
            updateLanguageMenu();
            item.setIcon(R.drawable.ic_check_box_24dp);
            navigationView.getMenu().findItem(R.id.urdu).setIcon(R.drawable.ic_check_box_outline_blank_24dp);
        } else if (id == R.id.about) {
            startActivity(new Intent(DemoActivity.this, UnicornDevicesActivity.class));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Sets the icons of the two language items from ConnectionState.isUrdu, giving one the checked
     * box and the other the empty box.
     */
    void updateLanguageMenu() {
        if (ConnectionState.isUrdu == false) {
            navigationView.getMenu().findItem(R.id.urdu).setIcon(R.drawable.ic_check_box_24dp);
            navigationView.getMenu().findItem(R.id.english).setIcon(R.drawable.ic_check_box_outline_blank_24dp);
        } else {
            navigationView.getMenu().findItem(R.id.english).setIcon(R.drawable.ic_check_box_24dp);
            navigationView.getMenu().findItem(R.id.urdu).setIcon(R.drawable.ic_check_box_outline_blank_24dp);
        }
    }

    /**
     * Must run after setContentView, or findViewById returns null; setupLockButton and the drawer
     * listener setup depend on the views assigned here.
     */
    void bindViews() {
        lockButton = (ImageButton) findViewById(R.id.lockbtn);
        lockProgressBar = (ProgressBar) findViewById(R.id.progressBar_Lockbtn);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
    }

    /**
     * Relabels connectButton in English or Urdu from ConnectionState.isUrdu; connectButton must
     * already be bound, which onCreate does before any drawer item can be tapped.
     */
    void updateConnectText() {
        if (ConnectionState.isUrdu == false) {
            connectButton.setText("Connected");
        } else if (ConnectionState.isUrdu == true) {
            connectButton.setText("رابطہ منسلک ھے");
        }
    }

    /**
     * Holding the key for a full second fills the progress bar, then vibrates for 800 ms, restores
     * the key image and fades the button; releasing earlier resets the bar and cancels both the
     * animator and the timer.
     */
    void setupLockButton() {
        final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        MediaPlayer.create(this, R.raw.carlock);
        MediaPlayer.create(this, R.raw.carlock_short);
        fadeAnimation.setDuration(600);
        fadeAnimation.setRepeatCount(2);
        lockButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // A new animator and timer are made on each press and kept in fields, so the
                    // following ACTION_UP or ACTION_CANCEL can cancel them. The bar runs from 0 to
                    // 1000 over 1000 ms, so it is full just as the timer finishes.
                    progressAnimator = ObjectAnimator.ofInt(lockProgressBar, "progress", 0, 1000);
                    progressAnimator.setDuration(1000);
                    progressAnimator.start();
                    lockButton.setBackgroundResource(R.drawable.key_pressed);
                    // onFinish fires after 1000 ms; onTick is empty, so the 500 ms interval
                    // changes nothing.
                    pressTimer = new CountDownTimer(1000, 500) {
                        @Override
                        public void onTick(long l) {
                        }

                        @Override
                        public void onFinish() {
                            vibrator.vibrate(800);
                            lockButton.setBackgroundResource(R.drawable.key);
                            view.startAnimation(fadeAnimation);
                        }
                    }.start();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    lockButton.setBackgroundResource(R.drawable.key);
                    lockProgressBar.setProgress(0);
                    progressAnimator.cancel();
                    pressTimer.cancel();
                }
                // Returning true consumes ACTION_DOWN, which makes the view deliver the later
                // ACTION_UP or ACTION_CANCEL to this listener.
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Number 1");
        setContentView(R.layout.activity_main);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_action_black_horse_1);
        // bindViews has to come before setNavigationItemSelectedListener and setupLockButton,
        // which use the views it assigns.
        bindViews();
        connectButton = (Button) findViewById(R.id.connect_btn_id);
        connectButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        connectButton.setText("Connected");
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, myToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);
        Log.i(TAG, "Number 2");

        setupLockButton();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items to the menu.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
