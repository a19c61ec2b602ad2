/*
 * Runs a seven-slide onboarding ViewPager on first launch; on later launches it forwards at once
 * to MainActivity or PatternLockUse. onPageSelected ties each slide's behaviour to its offset from
 * the end of layouts. On the connect slide it turns Bluetooth on and scans bonded devices through
 * BluetoothLink. On the waiting slide it either opens the system Bluetooth settings and raises
 * waitingPage, or skips the slide when a device is already paired. On every resume,
 * checkPairedStatus rescans and, while waitingPage is set, moves one slide forward if pairing
 * succeeded or one back if it did not; onPause turns the adapter off unless waitingPage is set.
 */
package com.evdalio.codeweavers.smartkey;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Set only when the waiting slide sends the user to Bluetooth settings; checkPairedStatus
     * clears it, and while it is set onPause leaves the adapter on.
     */
    boolean waitingPage = false;
    Button tryItButton;
    Button buyItButton;
    Button useItButton;
    BluetoothLink bluetoothLink;

    private BluetoothAdapter bluetoothAdapter = null;
    private TextView[] dots;
    private LinearLayout dotsLayout;
    private int[] layouts;
    private Button nextButton;

    private PrefManager prefManager;

    private ViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    /**
     * Holds whichever of the connect slide (index 4) and the final slide (index 6) was selected
     * last, so the waiting slide can tell which side it was entered from.
     */
    int lastPosition = 0;

    private static String TAG = "WELCOME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefManager = new PrefManager(this);
        bluetoothLink = new BluetoothLink(getBaseContext());
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Checking for first time launch - before calling setContentView()
        if (!prefManager.isFirstTimeLaunch()) {
            Log.i(TAG, "Not first time launch.");
            Log.i(TAG, "MainActivity Started From Welcome Activity");
            launchNextScreen();
            finish();
        }

        setContentView(R.layout.activity_welcome);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        nextButton = (Button) findViewById(R.id.btn_next);

        bindViews();

        // layouts of all welcome sliders

        layouts = new int[]{

                R.layout.welcome_1_state_of_art_hardware,
                R.layout.welcome_2_easy_and_elegant,
                R.layout.welcome_3_agreement,
                R.layout.welcome_4_goto_different_screen,
                R.layout.welcome_5_lets_connect_to_car,
                R.layout.welcome_6_waiting_to_connect,
                R.layout.welcome_7_ready
        };

        // adding bottom dots
        updateDots(0);

        // making notification bar transparent
        setTransparentStatusBar();

        // adapter
        viewPagerAdapter = new ViewPagerAdapter();
        // The adapter and updateDots both read layouts, so the array must be filled before these
        // calls.
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // checking for last page
                // if last page home screen will be launched
                int current = getRelativeItem(1);
                // current is the index after the visible slide; for example, on the last slide
                // (index 6) it is 7, which equals layouts.length, so the next screen is launched
                // instead of paging.
                if (current < layouts.length) {
                    if (current == layouts.length - 1) {
                    }
                    // move to next screen
                    viewPager.setCurrentItem(current);
                } else {
                    launchNextScreen();
                }
            }
        });

    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {


        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageSelected(int position) {
            // With seven slides, length-5 is the agreement slide at index 2, length-3 the connect
            // slide at 4, length-2 the waiting slide at 5 and length-1 the ready slide at 6.
            updateDots(position);
            Log.i(TAG, "Position is " + position);
            // changing the next button text according to the page
            if (position == layouts.length - 5) {
                Log.i(TAG, "Agreement page ");

                nextButton.setText(getString(R.string.agreement));
            } else if (position == layouts.length - 1) {
                lastPosition = position;

                nextButton.setText(getString(R.string.start));
            } else if (position == layouts.length - 2) {
                if (!bluetoothLink.isPaired()) {
                    Log.i(TAG, "W-00");

                    // Set before leaving for settings so that onPause keeps Bluetooth on and
                    // checkPairedStatus acts when the user returns.
                    waitingPage = true;
                    Log.i(TAG, "Launching Bluetooth Settings");
                    openBluetoothSettings();
                    nextButton.setText(getString(R.string.next));
                } else {
                    Log.i(TAG, "W-1");
                    // With a device already paired, the waiting slide is skipped in the direction
                    // of travel: coming back from index 6 goes to 4, and coming forward from 4
                    // goes to 6.
                    if (lastPosition == layouts.length - 1) {
                        viewPager.setCurrentItem(getRelativeItem(-1));
                    } else if (lastPosition == layouts.length - 3) {
                        viewPager.setCurrentItem(getRelativeItem(1));
                    }
                }
            }
            // pairing page: enable Bluetooth and check for a paired device
            else if (position == layouts.length - 3) {
                lastPosition = position;
                nextButton.setText(getString(R.string.next));
                // Turns Bluetooth on without asking the user; BluetoothLink then looks for a
                // bonded device whose name starts with KEY_ and stores its address in
                // ConnectionState.storedAddress.
                bluetoothAdapter.enable();
                bluetoothLink.checkPairedDevices();

                if (bluetoothLink.isPaired()) {
                    Toast.makeText(getBaseContext(), "Your device is already paired!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.i(TAG, "W-01  ");
                // still pages are left
                nextButton.setText(getString(R.string.next));
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }
    };

    public void BuyIt(View view) {

        try {
            // If no app can handle the link, the ActivityNotFoundException is caught and nothing
            // happens.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shop.example/")));
        } catch (Exception e) {
            // no app available to open the link
        }

    }

    public void TryIt(View view) {

        startActivity(new Intent(this, DemoActivity.class));
    }

    public void UseIt(View view) {

        // Moves one slide forward; ViewPager clamps an index past the end to the last slide.
        viewPager.setCurrentItem(getRelativeItem(1));


    }

    /**
     * Updating the dots at bottom according to current screen
     */
    private void updateDots(int currentPage) {
        // Rebuilds every dot on each call, one per layout, and then darkens the dot at
        // currentPage, which must be a valid slide index.
        dots = new TextView[layouts.length];

        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(getResources().getColor(R.color.dot_light_screen2));
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0)
            dots[currentPage].setTextColor(getResources().getColor(R.color.dot_dark_screen2));
    }

    // returns the current page index shifted by the given offset
    private int getRelativeItem(int i) {
        // Does no bounds check; ViewPager.setCurrentItem clamps out-of-range values to the first
        // or last slide.
        return viewPager.getCurrentItem() + i;
    }

    /**
     * Making notification bar transparent
     */
    private void setTransparentStatusBar() {
        // The status bar colour can only be set from API 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Sets the first time launch value to false in the preferences and
     * opens the main screen or the pattern lock screen
     */

    private void launchNextScreen() {

        // showWelcome is true only on the call that clears the first-launch flag; every later
        // launch sets it to false.
        if (prefManager.isFirstTimeLaunch()) {
            ConnectionState.showWelcome = true;
            prefManager.setFirstTimeLaunch(false);


        } else {ConnectionState.showWelcome = false;}
        // An empty stored pattern means no lock was set, so MainActivity opens directly; otherwise
        // PatternLockUse opens instead.
        if (prefManager.getPatternLock().equals("")) {
            startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
            finish();
        } else {
            Log.i(TAG, "prefManager.getPattern_pref() is set");
            startActivity(new Intent(WelcomeActivity.this, PatternLockUse.class));
            finish();
        }


    }

    /**
     * View pager adapter
     */
    public class ViewPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;

        public ViewPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            try {
                // Inflates the slide for this position into the pager and returns the View itself
                // as the page key, which isViewFromObject matches by identity; on any exception it
                // returns null.
                layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(layouts[position], container, false);
                Log.i(TAG, "Layout inflating in MyViewPagerAdapterPosition is = " + position);

                container.addView(view);
            } catch (Exception e) {
                Log.i(TAG, "Exception is " + e);
                view = null;
            }
            return view;


        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Removes the page view that instantiateItem added to the container.
            container.removeView(view);
        }
    }

    public void openBluetoothSettings() {

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intent);

    }

    void bindViews() {
        Log.i(TAG, "SetIds in WelcomeActivity");
        tryItButton = (Button) findViewById(R.id.try_it_btn_id);
        buyItButton = (Button) findViewById(R.id.buy_it_btn_id);
        useItButton = (Button) findViewById(R.id.use_it_btn_id);

    }

    public void checkPairedStatus() {
        Log.i(TAG, "W-2");
        // Runs on every resume; while waitingPage is false it only refreshes the paired state. For
        // example, returning from settings after pairing a KEY_ device moves from the waiting
        // slide to the ready slide; returning without one moves back to the connect slide.
        bluetoothLink.checkPairedDevices();
        Log.i(TAG, "W-3" + "bluetoothLink.isPaired()= " + bluetoothLink.isPaired() + "waitingPage= " + waitingPage);
        if ((bluetoothLink.isPaired()) && (waitingPage)) {
            Toast.makeText(this, "Device Already Paired", Toast.LENGTH_SHORT).show();
            waitingPage = false;
            viewPager.setCurrentItem(getRelativeItem(1));

        } else if ((!bluetoothLink.isPaired()) && (waitingPage)) {
            Log.i(TAG, "W-4");
            waitingPage = false;
            viewPager.setCurrentItem(getRelativeItem(-1));
        }
    }

    /**
     * The adapter is turned off on every pause, except the trip to Bluetooth settings from the
     * waiting slide, and turned on again in onResume.
     */
    @Override
    protected void onPause() {
        if (!waitingPage)
            bluetoothAdapter.disable();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume in Welcome Activity");
        checkPairedStatus();
        // Turns the adapter back on after the rescan above, since onPause may have turned it off.
        bluetoothAdapter.enable();
        super.onResume();
    }
}
