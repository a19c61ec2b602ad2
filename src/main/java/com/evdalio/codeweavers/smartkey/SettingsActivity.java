/*
 * Lets the user change the pair code and request a reset of paired devices. Both choices are held
 * in fields until the user leaves, then either written to PrefManager or replaced by the values
 * snapshotted in onCreate. Pair code entry is a two-step dialog chain (enter, then confirm) built
 * on one shared AlertDialog.Builder, with the interim codes kept in pairCodeFirst and
 * pairCodeConfirm. Leaving goes through onBackPressed: pending changes raise a save prompt, and an
 * active connection shows a progress dialog until a "DisconnectConfirm" local broadcast arrives.
 * Only after both is the activity closed.
 */
package com.evdalio.codeweavers.smartkey;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SettingsActivity extends AppCompatActivity {
    PrefManager prefManager;
    /**
     * Pair code read from PrefManager in onCreate; revertSettings writes it back when the user
     * declines to save.
     */
    String pairingPinBackup;
    /**
     * Reset flag read from PrefManager in onCreate; restored by revertSettings alongside the pair
     * code.
     */
    boolean resetPairBackup;
    private static String TAG = "setting";
    /**
     * Shared by both pair code steps. Each step sets title, message, view and both buttons before
     * calling show(), which builds a new dialog from whatever is set at that moment.
     */
    AlertDialog.Builder dialogBuilder;
    Button changePinButton, resetPairingButton;
    /**
     * Holds the first entry between step 1 and step 2. It is set back to null on cancel, on a
     * short entry and after either outcome of step 2.
     */
    String pairCodeFirst = null;
    String pairCodeConfirm = null;
    boolean c1stPaircode = true;
    /**
     * Caps input through LengthFilter and is also the exact length both steps require; the dialog
     * texts state the 6 separately.
     */
    int pairCodeLength = 6;
    /**
     * True once a confirmed pair code or a reset request is pending. onBackPressed prompts to save
     * while it is true, and saveSettings stores it.
     */
    boolean settingsChanged;
    /**
     * Set only by the YES button of the reset prompt; it adds the reset line to the save prompt
     * and is written by saveSettings.
     */
    boolean resetPairDevicesFlag = false;
    /**
     * Non-cancelable progress dialog that onBackPressed shows while connected;
     * disconnectedConfirmed closes it.
     */
    ProgressDialog dialog;

    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Confirmed code waiting to be saved. It stays null unless step 2 succeeds, and when non-null
     * it adds the pair code line to the save prompt.
     */
    String newPairCode = null;

    /**
     * Runs on the "DisconnectConfirm" local broadcast, and acts only while the progress dialog
     * from onBackPressed is showing. The repeated back press leaves the screen only if
     * settingsChanged is false and ConnectionState.isConnected is no longer true; otherwise the
     * progress dialog is shown again.
     */
    public void disconnectedConfirmed() {
        Log.d(TAG, "disconnectedConfirmed: ");
        if(dialog.isShowing()) {
            dialog.cancel();
            onBackPressed();
        }
    }

    /**
     * Must run after setContentView and before setListeners, which dereferences all three buttons.
     */
    void bindViews() {
        changePinButton = (Button) findViewById(R.id.change_PIN_btn_Id);
        resetPairingButton = (Button) findViewById(R.id.resetPairingDevices_id);
        screenLockButton = (Button)findViewById(R.id.screen_lock_btn_id);
    }

    /**
     * Step 1. A new EditText is made on each call because an Android view can have only one
     * parent, so a view from an earlier dialog cannot be reused.
     */
    void showNewPairCodeDialog() {
        /*****************************************
         *         PAIRCODE STEP-1
         *****************************************/
        dialogBuilder.setTitle("New Pair Code!");
        dialogBuilder.setMessage("Enter 6 digit new pair code.");
        dialogBuilder.setCancelable(false);

        final EditText codeInput = new EditText(this);
        // Accepts only the ten ASCII digits; with the LengthFilter below, an entry runs from 0 to
        // pairCodeLength characters.
        codeInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pairCodeLength)});
        codeInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialogBuilder.setView(codeInput);

        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // A six-digit entry moves on to confirmation. Anything shorter, including empty,
            // clears the first entry and shows the invalid dialog, whose OK reopens this step. The
            // LengthFilter keeps longer input out, so these two branches cover every entry.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pairCodeFirst = codeInput.getText().toString();
                if (pairCodeFirst.length() == pairCodeLength) {

                    showConfirmPairCodeDialog();
                }
                else if(pairCodeFirst.length() < pairCodeLength){
                    pairCodeFirst = null;
                    showInvalidPairCodeDialog();
                }
            }
        });

        // Abandons the change; settingsChanged and newPairCode are left as they were.
        dialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pairCodeFirst = null;
                dialog.cancel();
            }
        });

         /*************************************************************************
         *                   DIALOGBUILDER CONFIGURATION ENDED
         *************************************************************************/
        dialogBuilder.show();
    }


    /**
     * Step 2, reached only from step 1 after a six-digit entry, so pairCodeFirst is non-null when
     * CONFIRM runs.
     */
    void showConfirmPairCodeDialog() {/*****************************************
     *         PAIRCODE STEP-2
     *****************************************/
        dialogBuilder.setTitle("Confirm Pair Code!");
        dialogBuilder.setMessage("Enter pair code again.");
        dialogBuilder.setCancelable(false);

        final EditText codeInput = new EditText(this);
        codeInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pairCodeLength)});
        codeInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialogBuilder.setView(codeInput);

        dialogBuilder.setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
            // The entry must be full length and match pairCodeFirst exactly; for example, 123456
            // then 123465 falls to the wrong-code dialog. On success the code is only held in
            // newPairCode and marked pending, and PrefManager is not written until the save
            // prompt. Either way both interim codes are cleared, so a retry starts again from step
            // 1.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pairCodeConfirm = codeInput.getText().toString();

                if (pairCodeConfirm.length() == pairCodeLength && pairCodeFirst.equals(pairCodeConfirm)) {
                    showPairCodeChangedDialog();
                    settingsChanged = true;
                    newPairCode = pairCodeConfirm;

                    pairCodeFirst = null;
                    pairCodeConfirm = null;
                }
                else {
                    showWrongPairCodeDialog();
                    pairCodeFirst = null;
                    pairCodeConfirm = null;
                }
            }
        });
        dialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pairCodeFirst = null;
                pairCodeConfirm = null;
                dialog.cancel();
            }
        });

        dialogBuilder.show();
    }


    /**
     * Shown for a too-short entry. Its OK button restarts step 1, so the user can retry without
     * pressing the change button again.
     */
    void showInvalidPairCodeDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        dialog.setTitle("Invalid Pair Code!");
        dialog.setMessage("Invalid pair code!\nPair code should have 6 digits.");
        dialog.setCancelable(false);

        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showNewPairCodeDialog();
            }
        });
        dialog.show();
    }

    /**
     * Confirms the entry only; the code reaches PrefManager later, in saveSettings.
     */
    void showPairCodeChangedDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        dialog.setTitle("Pair Code SuccessFully Changed!");
        dialog.setMessage("Pair code has been successfully" +
                " changed!\nKeep remember your new pair code.");
        dialog.setCancelable(false);

        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    void showWrongPairCodeDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        dialog.setTitle("Wrong Pair Code!");
        dialog.setMessage("You entered a wrong pair code.");
        dialog.setCancelable(false);

        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Checks in order: pending changes first, then an open connection, then the normal exit. The
     * save prompt and disconnectedConfirmed both call this method again, so one exit can pass
     * through several branches. For example, saving while connected goes from the save prompt to
     * the progress dialog, and then to the close once the broadcast arrives.
     */
    @Override
    public void onBackPressed(){
        if(settingsChanged)
        showSaveSettingsDialog();

        else if(ConnectionState.isConnected ==true)
        {
            // Waits here without closing. The user cannot cancel this progress dialog, so only the
            // DisconnectConfirm broadcast ends it.
            dialog.show();
        }

        else{
            super.onBackPressed();

        }
        // Runs after every branch, including after super.onBackPressed().
        Log.d(TAG, "onBackPressed: StaticVariables.ConnectedBool="+ConnectionState.isConnected);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        getSupportActionBar().setDisplayShowHomeEnabled(false);


        prefManager = new PrefManager(this);
        dialogBuilder = new AlertDialog.Builder(this);

        // Taken before any listener is attached, so it holds the values stored when the screen
        // opened; revertSettings writes them back.
        backupSettings();
        bindViews();
        setListeners();

        // onBackPressed and disconnectedConfirmed both use this dialog directly, so it must exist
        // before the user can press back.
        dialog = new ProgressDialog(this);
        dialog.setTitle("Processing!");
        dialog.setMessage("Please wait while processing.");
        dialog.setCancelable(false);




        //register receiver for disconnect event

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                disconnectedConfirmed();
            }
        };

        // Registered through LocalBroadcastManager, so only in-app broadcasts with the action
        // DisconnectConfirm reach disconnectedConfirmed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("DisconnectConfirm"));

    }

    /**
     * Builds the message from the pending fields. For example, with only a reset chosen it reads
     * the header, a blank line, then "- Reset Pair Devices.".
     */
    void showSaveSettingsDialog() {
        Log.i(TAG, "prefManager.getPairCode() in ShowDialog_to_keepSettingsChanged() 1=******");
        String tmpPCode = "", tmpReset = "";

        if (newPairCode != null)
            tmpPCode = "\n- Pair Code.";
        if (resetPairDevicesFlag == true)
            tmpReset = "\n- Reset Pair Devices.";

        AlertDialog.Builder tmpDialog = new AlertDialog.Builder(this);
        tmpDialog
                .setTitle("Do you want to save settings?")
                .setMessage("Following recently changed settings needs to be saved:\n" + tmpPCode + tmpReset)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    // saveSettings runs while settingsChanged is still true, so true is what gets
                    // stored. Clearing the flag before calling onBackPressed stops the save prompt
                    // from appearing again, and the exit goes on to the connection check.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveSettings();
                        settingsChanged = false;

                        Log.i(TAG, "prefManager.getPairCode() in ShowDialog_to_keepSettingsChanged() 4=******");
                        onBackPressed();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    // Writes the onCreate snapshot back to PrefManager, clears the flag, then
                    // leaves the same way as Yes.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        revertSettings();

                        settingsChanged = false;
                        onBackPressed();
                        dialog.cancel();
                    }
                });

        AlertDialog tmpAlertDialog = tmpDialog.create();
        tmpAlertDialog.show();
    }

    /**
     * YES only records the request in the two flags and shows the success message. The request is
     * written to PrefManager only if the save prompt is accepted.
     */
    void showResetPairDevicesDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Reset Pair Devices!");
        dialogBuilder.setMessage("It will unpair all pairing devices which are currently paired with your car, including your device.\nDo you want to continue?");
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                settingsChanged = true;
                resetPairDevicesFlag = true;
                showResetSuccessDialog();
            }
        });

        dialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialogBuilder.show();
    }

    void showResetSuccessDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Successful!");
        dialogBuilder.setMessage("Successfully reset all paired devices!");

        dialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialogBuilder.show();
    }


    /**
     * Called once, from onCreate, before any change can be made on this screen.
     */
    void backupSettings() {
        pairingPinBackup = prefManager.getPairCode();
        resetPairBackup = prefManager.isReset();

        Log.i(TAG, "PairingPIN_backup = ******");
    }

    /**
     * Overwrites whatever PrefManager now holds with the onCreate snapshot.
     */
    void revertSettings() {
        prefManager.setPairCode(pairingPinBackup);
        prefManager.setReset(resetPairBackup);

        Log.i(TAG, "Revert_Settings() called");
    }

    /**
     * Called only from the Yes button of the save prompt, so settingsChanged is true whenever this
     * runs.
     */
    void saveSettings() {
        Log.i(TAG, "SaveSettings() called in SettingsAvtivity");

        // A reset-only save keeps the stored pair code.
        if (newPairCode != null)
            prefManager.setPairCode(newPairCode);
        prefManager.setReset(resetPairDevicesFlag);
        prefManager.setSettingsChanged(settingsChanged);
        Log.i(TAG, "prefManager.getPairCode() in savesettings()******");
    }

    /**
     * Looked up in bindViews together with the other two buttons.
     */
    Button screenLockButton;
    void setListeners() {
        changePinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewPairCodeDialog();
            }
        });

        resetPairingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetPairDevicesDialog();
            }
        });

        // Sets ConnectionState.fromSettings, opens the pattern lock screen, then calls finish()
        // directly. onBackPressed and its save prompt are not reached on this path.
        screenLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectionState.fromSettings = true;
                startActivity(new Intent(SettingsActivity.this,PatternLockUse.class));
                finish();
            }
        });

    }
}
