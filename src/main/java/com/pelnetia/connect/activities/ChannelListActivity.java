/*
 * Shows the valid channels as a grid of icon cells and opens the AR screen for the channel the
 * user taps. The channel list is read once in onCreate and captured by the anonymous adapter. The
 * adapter recycles ChannelListCellView instances and sets each cell's channel, its new badge and
 * its cached icon. A touch listener on each new cell's icon button darkens it while pressed and,
 * on release, hands the cell to onClickCell. onClickCell records the selection and access before
 * starting ARActivity. onResume asks the grid to rebind its cells.
 */
package com.pelnetia.connect.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelnetia.connect.R;
import com.pelnetia.connect.components.ChannelListCellView;
import com.pelnetia.connect.config.parser.Channel;
import com.pelnetia.connect.core.ApplicationManager;
import com.pelnetia.connect.core.ChannelThumbnailLoader;
import com.pelnetia.connect.core.Logs;

import java.util.List;

public class ChannelListActivity extends Activity {
    private TextView noChannelsLabel;
    private ImageButton settingButton;
    private GridView gridView;

    /**
     * Kept as a field so onResume can trigger a rebind.
     */
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_list);

        noChannelsLabel = (TextView) findViewById(R.id.channel_list_no_channel);
        settingButton = (ImageButton) findViewById(R.id.channel_list_setting_button);
        gridView = (GridView) findViewById(R.id.channel_list_grid);

        // button events
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChannelListActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        // get channels available
        final List<Channel> validChannels = ApplicationManager.getDefaultManager().getChannelConfig().getValidChannels();
        // An empty list still gets an adapter, with a count of zero; only the label makes the
        // empty state visible.
        if (validChannels.isEmpty()) {
            noChannelsLabel.setVisibility(View.VISIBLE);
        }

        // grid view
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return validChannels.size();
            }

            @Override
            public Channel getItem(int position) {
                return validChannels.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Ids are just positions, so they stay the same only as long as the list does not
                // change.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ChannelListCellView cell;
                // Recycled cells already carry the touch listener, and only a newly created cell
                // gets one. That is why the listener reads the channel from the cell at touch time
                // instead of capturing it here.
                if (convertView != null) {
                    cell = (ChannelListCellView) convertView;
                } else {
                    cell = new ChannelListCellView(ChannelListActivity.this);
                    final ChannelListCellView finalCell = cell;
                    cell.getIconImageButton().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            ImageButton imageButton = (ImageButton) v;
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // Black at alpha 0x77 (119 of 255), drawn with SRC_ATOP, tints
                                    // only the image's opaque pixels and gives a pressed look.
                                    imageButton.setColorFilter(Color.argb(0x77, 0x00, 0x00, 0x00), PorterDuff.Mode.SRC_ATOP);
                                    imageButton.invalidate();
                                    break;

                                case MotionEvent.ACTION_UP:
                                    imageButton.clearColorFilter();
                                    imageButton.invalidate();

                                    onClickCell(finalCell);
                                    break;

                                case MotionEvent.ACTION_CANCEL:
                                    imageButton.clearColorFilter();
                                    imageButton.invalidate();
                                    break;
                            }
                            // Returning false leaves the event unconsumed, so the button's own
                            // press handling still runs.
                            return false;
                        }
                    });
                }

                Channel channel = getItem(position);
                cell.setChannel(channel);
                // Recomputed on each bind, which is what lets the rebind in onResume update the
                // badge.
                cell.getNewImageView().setVisibility(ApplicationManager.getDefaultManager().isChannelNew(channel) ? View.VISIBLE : View.INVISIBLE);

                // load cached channel icon
                Bitmap bitmap = BitmapFactory.decodeFile(ChannelThumbnailLoader.getPath(channel));
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.channel_icon_noimage);
                }
                cell.getIconImageButton().setImageBitmap(bitmap);

                return cell;
            }
        };

        gridView.setAdapter(adapter);
    }

    private void onClickCell(ChannelListCellView cell) {
        Channel channel = cell.getChannel();
        // A cell whose channel is null only logs, and nothing opens.
        if (channel != null) {
            ApplicationManager.getDefaultManager().setCurrentSelectedChannel(channel);
            ApplicationManager.getDefaultManager().saveChannelAccess(channel);

            Intent intent = new Intent(this, ARActivity.class);
            intent.putExtra(ARActivity.IS_NORMAL_KEY, true);
            startActivity(intent);
        } else {
            Logs.log("Channel is nil!!");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only rebinds the existing cells. The channel list captured in onCreate is not fetched
        // again, so the number of cells stays the same.
        adapter.notifyDataSetChanged();
    }
}
