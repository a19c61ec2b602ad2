/*
 * Shows the contact layout under a toolbar titled "Contact", which is installed as the action bar
 * with its home icon hidden.
 */
package com.evdalio.codeweavers.smartkey;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Info screen whose toolbar title is set to "Contact" above a short text.
 */
public class ContactActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle("Contact");
        setSupportActionBar(myToolbar);
        // getSupportActionBar only returns this toolbar after setSupportActionBar has run, so this
        // call must stay below it.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }
}
