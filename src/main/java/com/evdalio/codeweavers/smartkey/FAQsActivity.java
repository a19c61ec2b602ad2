package com.evdalio.codeweavers.smartkey;

import android.os.Bundle;
import android.support.v7.app.e;
import android.support.v7.widget.Toolbar;

/**
 * FAQ screen whose toolbar title is set to "FAQs" before the toolbar is passed to a().
 */
public class FAQsActivity extends e {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqs);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle("FAQs");
        a(myToolbar);
        e().b(false);

    }
}
