/*
 * Shows a settings menu of five icon-and-label rows plus the app version, and opens a screen or a
 * mail draft for the tapped row. onCreate builds the row list in display order and hands it to
 * SettingListAdapter, while the click handler's switch maps each position to an action, so the two
 * must stay in the same order. getVersion supplies the version text both to the label under the
 * list and to the body of the inquiry mail.
 */
package com.pelnetia.connect.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnetia.connect.Config;
import com.pelnetia.connect.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ListView listView = (ListView) findViewById(R.id.settings_list);
        // The order of these additions fixes the positions used in the switch below; inserting a
        // row shifts every later case.
        List<Pair<Integer, String>> iconLabelPair = new ArrayList<Pair<Integer, String>>(4);
        iconLabelPair.add(new Pair<Integer, String>(R.drawable.settings_icon_questionnaire, "アンケート"));
        iconLabelPair.add(new Pair<Integer, String>(R.drawable.settings_icon_help, "ヘルプ"));
        iconLabelPair.add(new Pair<Integer, String>(R.drawable.settings_icon_contact, "問い合わせ"));
        iconLabelPair.add(new Pair<Integer, String>(R.drawable.settings_icon_support, "サポートページ"));
        iconLabelPair.add(new Pair<Integer, String>(R.drawable.settings_icon_license, "ライセンス情報"));
        // Each pair holds a drawable resource id as first and the row label as second.
        listView.setAdapter(new SettingListAdapter(iconLabelPair));
        
        TextView versionTextView = (TextView)findViewById(R.id.settings_version_text_view); 
        versionTextView.setText(getVersion());
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are raw list positions; the list has no header view, so 0 is the first
                // row.
                switch (position) {
                case 0: {
                    // The first row opens UserProfileActivity.
                    Intent intent = new Intent(SettingsActivity.this, UserProfileActivity.class);
                    startActivity(intent);
                }
                    break;
                    
                case 1: {
                    Intent intent = new Intent(SettingsActivity.this, HelpActivity.class);
                    startActivity(intent);
                }
                    break;
                    
                case 2: {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SENDTO);
                    // Addresses the mail to the configured inquiry address with the configured
                    // subject.
                    intent.setData(Uri.parse(String.format("mailto:%s", Config.ASC_INQUIRY_MAIL_ADDRESS)));
                    intent.putExtra(Intent.EXTRA_SUBJECT, Config.ASC_INQUIRY_MAIL_TITLE);
                    // The body ends with the app version text, the Android release and the device
                    // name, so each inquiry carries the sender's environment.
                    intent.putExtra(
                            Intent.EXTRA_TEXT,
                            String.format("朝日コネクトをご利用いただきありがとうございます。"
                                    + "お問い合わせ内容を記載のうえ、送信してください。\n\n\n\n\n"
                                    + "\n--------------\nAppVersion %s\nOS %s\nDevice: %s",
                                    getVersion(), String.format("Android %s", Build.VERSION.RELEASE),
                                    Build.DEVICE));
                
                    startActivity(intent);
                }
                    break;
                
                case 3: {
                    Intent intent = new Intent(SettingsActivity.this, BrowserActivity.class);
                    // The fixed id SUPPORT is passed in the same extra that the contents list uses
                    // for real content ids.
                    intent.putExtra("contentId", "SUPPORT");
                    startActivity(intent);
                }
                    break;
                    
                case 4: {
                    Intent intent = new Intent(SettingsActivity.this, LicenseActivity.class);
                    startActivity(intent);
                }
                    break;
                }
            }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private class SettingListAdapter extends BaseAdapter {
        private List<Pair<Integer, String>> iconLabelPair;

        private SettingListAdapter(List<Pair<Integer, String>> iconLabelPair) {
            this.iconLabelPair = iconLabelPair;
        }

        @Override
        public int getCount() {
            return iconLabelPair.size();
        }

        @Override
        public Object getItem(int pos) {
            return iconLabelPair.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call, and convertView is not reused.
            View itemView = getLayoutInflater().inflate(R.layout.settings_list_item, null);

            ImageView iconImageView = (ImageView) itemView.findViewById(R.id.settings_list_item_icon);
            iconImageView.setImageResource(iconLabelPair.get(position).first);

            TextView labelTextView = (TextView) itemView.findViewById(R.id.settings_list_item_label);
            labelTextView.setText(iconLabelPair.get(position).second);

            return itemView;
        }
    }

    /**
     * Returns the package versionName behind a fixed app label, for example label plus ver.1.2 for
     * versionName 1.2; if the package info cannot be found, only the label is returned.
     */
    private String getVersion() {
        String version;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = String.format("朝日コネクト ver.%s", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            version = "朝日コネクト";
        }
        
        return version;
    }
}
