/*
 * A dialog with no title bar that uses the slide-animation style, lists the given strings and
 * reports the one the user taps. The caller passes both the list and the callback to the
 * constructor, and onCreate builds the list view from them, so both must be set before show.
 * Tapping a row calls the callback and then closes the dialog, while the cancel button closes it
 * without calling back.
 */
package com.pelnetia.connect.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnetia.connect.R;

import java.util.List;

public class UserProfileDialog extends Dialog {

    public interface OnItemClickedListener {
        void onItemClicked(String selected);
    }

    private List<String> items;
    private OnItemClickedListener listener;

    public UserProfileDialog(Context context, List<String> items, OnItemClickedListener listener) {
        super(context, R.style.DialogSlideAnim);
        this.items = items;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_user_profile);
        // A transparent window background lets only the dialog layout's own drawing show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final ListView listView = (ListView) findViewById(R.id.dialog_user_profile_list_view);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.list_item_user_profile, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same items list the adapter displays, so the callback
                // receives exactly the tapped text before the dialog closes.
                listener.onItemClicked(items.get(position));
                UserProfileDialog.this.dismiss();
            }
        });
        findViewById(R.id.dialog_user_profile_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses cancel rather than dismiss; the item callback is never called on this path.
                UserProfileDialog.this.cancel();
            }
        });
    }
}
