/*
 * One screen serves two modes, chosen once in onCreate: storing a new pattern, or checking the
 * stored one. Each grid button's label is appended to a shared buffer, and the message line shows
 * that buffer masked. Clear empties the buffer. OK either saves the buffer through PrefManager or
 * compares it with the saved string.
 */
package com.evdalio.codeweavers.smartkey;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Pattern lock: nine buttons in a 3x3 grid, pressed in order, then OK. Opened from Settings
 * (ConnectionState.fromSettings) it stores the entered pattern; opened at launch it opens
 * MainActivity only for the stored pattern.
 */
public class PatternLockUse extends AppCompatActivity {
    PrefManager prefManager;
    boolean settingPattern;
    /**
     * Holds the labels pressed since the last clear. It is compared as one whole string, so both
     * the order of presses and repeated presses count.
     */
    StringBuilder pattern = new StringBuilder();
    TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pattern_lock);
        prefManager = new PrefManager(this);
        // Taken once, so a later launch asks for the pattern instead of setting a new one.
        settingPattern = ConnectionState.fromSettings;
        ConnectionState.fromSettings = false;
        messageText = (TextView) findViewById(R.id.pattern_message);
        // Called with null only to empty the buffer and show the prompt for the current mode; the
        // view argument is never read.
        clearPattern(null);
    }

    public void addDot(View view) {
        pattern.append(((Button) view).getText());
        // Every character becomes a star, so after pressing 1 then 5 the text reads two stars and
        // the digits never reach the screen.
        messageText.setText(pattern.toString().replaceAll(".", "*"));
    }

    public void clearPattern(View view) {
        pattern.setLength(0);
        messageText.setText(settingPattern ? "Enter a new pattern" : "Enter your pattern");
    }

    public void confirmPattern(View view) {
        if (settingPattern) {
            prefManager.setPatternLock(pattern.toString());
            Toast.makeText(this, "Pattern saved", Toast.LENGTH_SHORT).show();
            finish();
        } else if (pattern.toString().equals(prefManager.getPatternLock())) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            // Clearing first empties the buffer so the retry starts fresh. The prompt it sets is
            // then overwritten with the error.
            clearPattern(view);
            messageText.setText("Wrong pattern, try again");
        }
    }
}
