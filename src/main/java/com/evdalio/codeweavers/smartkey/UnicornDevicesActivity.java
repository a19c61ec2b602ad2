/*
 * Shows a screen with a titled toolbar and a card that opens a fixed web address in whatever app
 * handles ACTION_VIEW for it.
 */
package com.evdalio.codeweavers.smartkey;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

public class UnicornDevicesActivity extends AppCompatActivity {
    CardView webLinkCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unicorn_devices);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Acme Widgets");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        webLinkCard = (CardView) findViewById(R.id.WebLinkCardView1);

        webLinkCard.setOnClickListener(new View.OnClickListener() {
            // startActivity throws when no app can open the link. The catch turns that, or any
            // other exception, into a short toast instead of a crash.
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.acme-widgets.example/"));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(UnicornDevicesActivity.this, "A problem occurred while opening this link.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


}
