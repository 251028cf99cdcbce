/*
 * Holds the channel list and thumbnail path built by ChannelParser and answers lookups on them.
 * Validity is checked against the current time on every call through Channel.isValid, so the count
 * and list of valid channels can change between calls even when the list itself does not.
 */
package com.pelnetia.connect.config.parser;

import java.util.ArrayList;
import java.util.List;

public class ChannelConfig {

    /**
     * Path of thumbnail for tab button located in the new download.
     */
    private String thumbnailPath;
    /**
     * List of channel
     */
    private List<Channel> channels;

    public ChannelConfig(String thumbnailPath, List<Channel> channels) {
        this.thumbnailPath = thumbnailPath;
        this.channels = channels;
    }

    /**
     * Linear search in which the first channel with an equal id wins; null means no match.
     */
    public Channel getChannel(String channelId) {
        for (Channel channel : channels) {
            if (channel.getChannelId().equals(channelId)) {
                return channel;
            }
        }

        return null;
    }

    public int getNumberOfValidChannels() {
        int count = 0;
        for (Channel channel : channels) {
            if (channel.isValid()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Builds a new list on each call, so changes to it do not affect the stored channels.
     */
    public List<Channel> getValidChannels() {
        List<Channel> validChannels = new ArrayList<Channel>();
        for (Channel channel : channels) {
            if (channel.isValid()) {
                validChannels.add(channel);
            }
        }

        return validChannels;
    }

    public List<Channel> getChannels() {
        return channels;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }
}
