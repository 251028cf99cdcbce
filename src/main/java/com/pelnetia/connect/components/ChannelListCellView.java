/*
 * Tile for one channel in the channel list. It inflates its layout into itself, keeps the icon
 * button and the marker image for callers to fill, and holds the Channel it shows; onMeasure makes
 * the tile square from the width it is given.
 */
package com.pelnetia.connect.components;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelnetia.connect.R;
import com.pelnetia.connect.config.parser.Channel;

/**
 * チャンネル一覧画面の、チャンネルのタイルView。
 *
 */
public class ChannelListCellView extends RelativeLayout {

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Variables
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    private Channel channel;
    private ImageButton iconImageButton;
    private ImageView newImageView;

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Initialization
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    public ChannelListCellView(Context context) {
        super(context);
        // With this view as root, inflate attaches the layout's children here and returns this
        // view, so the lookups below search those children.
        View cellView = inflate(context, R.layout.list_item_channel, this);
        iconImageButton = (ImageButton)cellView.findViewById(R.id.list_item_channel_icon);
        newImageView = (ImageView)cellView.findViewById(R.id.list_item_channel_new);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.EXACTLY;
        int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
        // The width spec is used for both sides, so height always equals width: a 240 px slot
        // gives a 240 by 240 tile whatever height the parent offered. EXACTLY is forced even when
        // the parent sent AT_MOST or UNSPECIFIED.
        super.onMeasure(newWidthMeasureSpec, newWidthMeasureSpec);
    }

    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////
    // Getters / Setters / Accessors
    //////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////

    public Channel getChannel() {
        return channel;
    }

    /**
     * Sets channel.
     * @param channel
     */
    public void setChannel(Channel channel) {
        // Only stores the channel; no view changes here, so the caller sets the icon and marker
        // itself.
        this.channel = channel;
    }

    public ImageView getIconImageButton() {
        return this.iconImageButton;
    }

    public ImageView getNewImageView() {
        return newImageView;
    }
}
