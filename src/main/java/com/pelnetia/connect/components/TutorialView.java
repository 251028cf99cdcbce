/*
 * Shows the help content in a scrolling layout on the splash screen. When the close button is
 * tapped, it hides itself and hands control back to the splash activity so that activity can carry
 * on after loading.
 */
package com.pelnetia.connect.components;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.pelnetia.connect.R;
import com.pelnetia.connect.activities.SplashActivity;
import com.pelnetia.connect.core.Util;

/*
 * Show tutorial view
 */
public class TutorialView extends RelativeLayout {
    public TutorialView(final SplashActivity parentActivity) {
        super(parentActivity);
        final View view = inflate(parentActivity, R.layout.view_tutorial, this);

        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.tutorial_scroll);
        scrollView.addView(Util.createContentViewForHelp(parentActivity));

        view.findViewById(R.id.tutorial_close_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides before calling back, so the activity resumes its post-loading flow with
                // the tutorial already out of sight.
                TutorialView.this.setVisibility(View.INVISIBLE);
                parentActivity.handleAfterLoading();
            }
        });
    }

}
