/*
 * Activity that shows a fixed licence layout and closes itself when the back button is pressed; it
 * keeps no state.
 */
package com.pelnetia.connect.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelnetia.connect.R;

/**
 * Shows the licence notice of the library the app ships (android-times-square).
 */
public class LicenseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All content comes from the layout; nothing is loaded at run time.
        setContentView(R.layout.activity_license);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
