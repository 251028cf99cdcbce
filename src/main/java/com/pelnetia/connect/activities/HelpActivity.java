/*
 * Activity that fills its scroll view with the help content from Util.createContentViewForHelp and
 * closes when the back button is pressed.
 */
package com.pelnetia.connect.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import com.pelnetia.connect.R;
import com.pelnetia.connect.core.Util;

/**
 * Shows the help pages, the same ones as the tutorial popup of the splash.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the lookups below return null.
        setContentView(R.layout.activity_help);

        ((ScrollView) findViewById(R.id.help_scroll)).addView(Util.createContentViewForHelp(this));

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous screen without setting a result.
                finish();
            }
        });
    }
}
