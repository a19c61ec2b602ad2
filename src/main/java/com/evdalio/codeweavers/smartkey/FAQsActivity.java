package com.evdalio.codeweavers.smartkey;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * FAQ screen whose toolbar title is set to "FAQs" before the toolbar is set as the action bar.
 */
public class FAQsActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqs);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle("FAQs");
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

    }
}
