/*
 * Shows the user's profile as three rows, sex, age and area, each loaded from local storage and
 * changed by picking a value from a UserProfileDialog list; every pick rebuilds the profile and
 * saves it at once. The rows share one item layout, so the icon, label and selected-value views
 * are looked up inside each row's own layout. A switch stores whether the profile goes into logs,
 * and updateUserProfileValidUI reads that flag back to set the switch and to enable or disable all
 * three rows. onCreate must fill layouts and the switch field before updateUserProfileValidUI
 * first runs.
 */
package com.pelnetia.connect.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pelnetia.connect.R;
import com.pelnetia.connect.components.UserProfileDialog;
import com.pelnetia.connect.core.Logs;
import com.pelnetia.connect.core.UserProfile;
import com.pelnetia.connect.core.Util;

import java.util.List;

public class UserProfileActivity extends Activity {

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Variables
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    private UserProfile userProfile;
    /**
     * Its checked state is re-applied from the stored flag by updateUserProfileValidUI.
     */
    private Switch userProfileValidSwitch;
    /**
     * Filled at indexes 0 to 2 in onCreate, in the order sex, age, area.
     */
    private RelativeLayout layouts[]; // Used to enable or disable each layout according to the switch.

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Activity Lifecycle
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        // Load user profile from local storage.
        userProfile = Util.loadUserProfile();

        // Sized for exactly the three rows assigned below; updateUserProfileValidUI loops over
        // every slot, so each one must be set.
        layouts = new RelativeLayout[3];

        // Initialize sex UI.
        final RelativeLayout sexLayout = (RelativeLayout)findViewById(R.id.user_profile_sex);
        layouts[0] = sexLayout;
        ((ImageView)(sexLayout.findViewById(R.id.user_profile_item_icon))).setImageResource(R.drawable.settings_icon_sex);
        ((TextView)(sexLayout.findViewById(R.id.user_profile_item_label))).setText("性別");
        final TextView sexLabel = (TextView)(sexLayout.findViewById(R.id.user_profile_item_selected));
        // The label is the only on-screen copy of the value; each pick sets it directly instead of
        // reloading the profile.
        sexLabel.setText(userProfile.getSex());
        sexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choices are fetched from Util on every tap, not cached here.
                final List<String> selections = Util.getUserProfileSexList();
                (new UserProfileDialog(UserProfileActivity.this, selections, new UserProfileDialog.OnItemClickedListener() {
                    @Override
                    public void onItemClicked(String text) {
                        // User pressed sex item, save data and update UI.
                        Logs.log("Save user profile");
                        sexLabel.setText(text);
                        // UserProfile is rebuilt, not changed in place: the picked sex replaces
                        // the old one while age and area come from the current field, so edits
                        // made in the other rows are kept. The whole profile is then saved.
                        userProfile = new UserProfile(text, userProfile.getAge(), userProfile.getArea());
                        Util.saveUserProfile(userProfile);
                    }
                })).show();
            }
        });

        // Initialize age UI.
        final RelativeLayout ageLayout = (RelativeLayout)findViewById(R.id.user_profile_age);
        layouts[1] = ageLayout;
        ((ImageView)(ageLayout.findViewById(R.id.user_profile_item_icon))).setImageResource(R.drawable.settings_icon_age);
        ((TextView)(ageLayout.findViewById(R.id.user_profile_item_label))).setText("年齢");
        final TextView ageLabel = (TextView)(ageLayout.findViewById(R.id.user_profile_item_selected));
        ageLabel.setText(userProfile.getAge());
        ageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final List<String> selections = Util.getUserProfileAgeList();
                (new UserProfileDialog(UserProfileActivity.this, selections, new UserProfileDialog.OnItemClickedListener() {
                    @Override
                    public void onItemClicked(String text) {
                        // User pressed age item, save data and update UI.
                        Logs.log("Save user profile");
                        ageLabel.setText(text);
                        // Same rebuild as the sex row, replacing only the age.
                        userProfile = new UserProfile(userProfile.getSex(), text, userProfile.getArea());
                        Util.saveUserProfile(userProfile);
                    }
                })).show();
            }
        });

        // Initialize area UI.
        final RelativeLayout areaLayout = (RelativeLayout)findViewById(R.id.user_profile_area);
        layouts[2] = areaLayout;
        ((ImageView)(areaLayout.findViewById(R.id.user_profile_item_icon))).setImageResource(R.drawable.settings_icon_area);
        ((TextView)(areaLayout.findViewById(R.id.user_profile_item_label))).setText("地域");
        final TextView areaLabel = (TextView)(areaLayout.findViewById(R.id.user_profile_item_selected));
        areaLabel.setText(userProfile.getArea());
        areaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final List<String> selections = Util.getUserProfileAreaList();
                (new UserProfileDialog(UserProfileActivity.this, selections, new UserProfileDialog.OnItemClickedListener() {
                    @Override
                    public void onItemClicked(String text) {
                        // User pressed area item, save data and update UI.
                        Logs.log("Save user profile");
                        areaLabel.setText(text);
                        // Same rebuild, replacing only the area.
                        userProfile = new UserProfile(userProfile.getSex(), userProfile.getAge(), text);
                        Util.saveUserProfile(userProfile);
                    }
                })).show();
            }
        });

        // Back Button
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each pick is saved when it is made, so leaving needs no extra save.
                finish();
            }
        });

        // Logging switch.
        userProfileValidSwitch = (Switch)findViewById(R.id.user_profile_valid_switch);
        userProfileValidSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // User pressed on the user profile logging switch.
                Util.updateIncludeUserProfileInLogStatus(isChecked);
                // The flag is stored first, then the UI is re-read from storage; setChecked there
                // matches the state just chosen, so this listener is not fired again.
                updateUserProfileValidUI();
            }
        });
        // Initial sync, run after the listener is attached: if the stored flag differs from the
        // switch's layout default, setChecked fires the listener, which writes the same flag back
        // and refreshes again.
        updateUserProfileValidUI();
    }

    /**
     * A disabled row no longer runs its click listener, so turning the flag off also stops the
     * value dialogs from opening; the stored values stay shown.
     */
    public void updateUserProfileValidUI() {
        if (Util.shouldIncludeUserProfileInLog()) {
            userProfileValidSwitch.setChecked(true);
            for (RelativeLayout layout: layouts) {
                layout.setEnabled(true);
            }
        }
        else {
            userProfileValidSwitch.setChecked(false);
            for (RelativeLayout layout: layouts) {
                layout.setEnabled(false);
            }
        }
    }
}
