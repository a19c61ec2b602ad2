/*
 * Offers the same pair code and reset dialogs as the settings screen but keeps nothing: no
 * preferences are read or written, no pending flags exist, and back press keeps its default
 * behaviour. A pair code change runs as a two-step chain on one shared AlertDialog.Builder, with
 * the first entry held in pairCodeFirst until the confirm step compares it. The reset prompt goes
 * straight to a success message. onCreate binds the two buttons before attaching the listeners
 * that open these dialogs.
 */
package com.evdalio.codeweavers.smartkey;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SettingsActivity_forDemo extends AppCompatActivity{

    private static String TAG = "setting";
    /**
     * Reused by both pair code steps. Each step overwrites title, message, view and buttons before
     * show() builds a new dialog from them.
     */
    AlertDialog.Builder dialogBuilder;
    Button changePinButton,resetPairingButton;
    /**
     * Written by step 1 and read by step 2; cleared on cancel, on short input and after either
     * outcome of step 2.
     */
    String pairCodeFirst = null;
    String pairCodeConfirm = null ;
    /**
     * Serves both as the input cap and as the exact length a valid code must have.
     */
    int pairCodeLength = 6;

    void bindViews() {
        changePinButton = (Button) findViewById(R.id.change_PIN_btn_Id);
        resetPairingButton = (Button) findViewById(R.id.resetPairingDevices_id);
    }

    /**
     * Step 1. A new EditText is made per call because one view cannot sit in two dialogs; it takes
     * digits only, at most pairCodeLength of them.
     */
    void showNewPairCodeDialog() {
        /*****************************************
         *         PAIRCODE STEP-1
         *****************************************/
        dialogBuilder.setTitle("New Pair Code!");
        dialogBuilder.setMessage("Enter 6 digit new pair code.");
        dialogBuilder.setCancelable(false);

        final EditText codeInput = new EditText(this);
        codeInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pairCodeLength)});
        codeInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialogBuilder.setView(codeInput);

        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // Six digits lead to step 2. Fewer, including none, clear the entry and show the
            // invalid dialog, whose OK comes back here; the LengthFilter rules out more than six.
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
            // Needs six digits equal to the first entry: 111111 then 111111 succeeds, while 111111
            // then 111112 shows the wrong-code dialog. The result only chooses which message
            // appears; the code is not stored anywhere.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pairCodeConfirm = codeInput.getText().toString();
                if (pairCodeConfirm.length() == pairCodeLength && pairCodeFirst.equals(pairCodeConfirm)) {
                    showPairCodeChangedDialog();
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
     * OK restarts step 1, so the user can retry straight away.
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
     * YES shows the success message only; no reset is requested or recorded.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        dialogBuilder = new AlertDialog.Builder(this);

        bindViews();
        setListeners();
    }

    /**
     * Has only a neutral button and keeps the builder's default cancelable setting, unlike the
     * pair code messages.
     */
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


    }
}
