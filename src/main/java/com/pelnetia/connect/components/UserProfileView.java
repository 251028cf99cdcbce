/*
 * Profile entry screen for the splash activity with three rows: sex, age and area. Each row shows
 * the stored value and opens a UserProfileDialog of choices when tapped. A pick updates the row
 * text and replaces the held UserProfile with a new one carrying the changed field, but nothing is
 * stored until the register button saves it. The register and later buttons both hide the view and
 * call the activity's handleAfterLoading, and later also turns off including the profile in logs.
 */
package com.pelnetia.connect.components;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnetia.connect.R;
import com.pelnetia.connect.activities.SplashActivity;
import com.pelnetia.connect.core.Logs;
import com.pelnetia.connect.core.UserProfile;
import com.pelnetia.connect.core.Util;

import java.util.List;

/*
 * Show user profile view
 */
public class UserProfileView extends RelativeLayout {

    /**
     * The current selection, which is not yet saved. It starts as the loaded profile and is
     * rebuilt through the constructor on each dialog pick.
     */
    private UserProfile userProfile;

    public UserProfileView(final SplashActivity parentActivity) {
        super(parentActivity);
        inflate(parentActivity, R.layout.view_user_profile, this);

        userProfile = Util.loadUserProfile();

        // The three rows share one item layout, so each row's label and value views are found
        // inside its own container by the same ids.
        final RelativeLayout sexLayout = (RelativeLayout) findViewById(R.id.user_profile_sex);
        TextView sexLabel = (TextView) sexLayout.findViewById(R.id.user_profile_item_label);
        sexLabel.setText("性別");
        final TextView sexView = (TextView) sexLayout.findViewById(R.id.user_profile_item_selected);
        sexView.setText(userProfile.getSex());
        sexLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> list = Util.getUserProfileSexList();
                // A new dialog is built on each tap, with the choice list fetched fresh each time.
                UserProfileDialog dialog = new UserProfileDialog(getContext(), list, new UserProfileDialog.OnItemClickedListener() {
                    @Override
                    public void onItemClicked(String selected) {
                        Logs.log("Save user profile");
                        sexView.setText(selected);

                        // Takes the other two fields from the current profile, so earlier picks on
                        // other rows are kept; for example, choosing an age after a sex keeps
                        // both.
                        userProfile = new UserProfile(selected, userProfile.getAge(),userProfile.getArea());
                    }
                });
                dialog.show();
            }
        });

        final RelativeLayout ageLayout = (RelativeLayout) findViewById(R.id.user_profile_age);
        TextView ageLabel = (TextView) ageLayout.findViewById(R.id.user_profile_item_label);
        ageLabel.setText("年齢");
        final TextView ageView = (TextView) ageLayout.findViewById(R.id.user_profile_item_selected);
        ageView.setText(userProfile.getAge());
        ageLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> list = Util.getUserProfileAgeList();
                UserProfileDialog dialog = new UserProfileDialog(getContext(), list, new UserProfileDialog.OnItemClickedListener() {
                    @Override
                    public void onItemClicked(String selected) {
                        Logs.log("Save user profile");
                        ageView.setText(selected);

                        userProfile = new UserProfile(userProfile.getSex(), selected, userProfile.getArea());
                    }
                });
                dialog.show();
            }
        });

        final RelativeLayout areaLayout = (RelativeLayout) findViewById(R.id.user_profile_area);
        TextView areaLabel = (TextView) areaLayout.findViewById(R.id.user_profile_item_label);
        areaLabel.setText("地域");
        final TextView areaView = (TextView) areaLayout.findViewById(R.id.user_profile_item_selected);
        areaView.setText(userProfile.getArea());
        areaLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> list = Util.getUserProfileAreaList();
                UserProfileDialog dialog = new UserProfileDialog(getContext(), list, new UserProfileDialog.OnItemClickedListener() {
                    @Override
                    public void onItemClicked(String selected) {
                        Logs.log("Save user profile");
                        areaView.setText(selected);

                        userProfile = new UserProfile(userProfile.getSex(), userProfile.getAge(), selected);
                    }
                });
                dialog.show();
            }
        });

        findViewById(R.id.user_profile_register_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Logs.log("Saving user profile.");
                // Saving happens only here; picks made before tapping later are dropped.
                Util.saveUserProfile(userProfile);
                UserProfileView.this.setVisibility(View.INVISIBLE);
                parentActivity.handleAfterLoading();
            }
        });

        findViewById(R.id.user_profile_later_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                UserProfileView.this.setVisibility(View.INVISIBLE);
                // Only the logging status changes on this path, and the edited profile is not
                // saved.
                Util.updateIncludeUserProfileInLogStatus(false);
                parentActivity.handleAfterLoading();
            }
        });
    }

}
