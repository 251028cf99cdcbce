package com.pelnetia.connect.config.parser;

import com.pelnetia.connect.cuo.CUOUtil;

/**
 * One entry of channel.json. All dates are kept as strings and parsed only when compared.
 * ChannelParser rejects an entry with any missing field, so none of these is null after parsing.
 */
public class Channel {

    /**
     * Channel id
     */
    private String channelId;
    /**
     * Title name of tab
     */
    private String title;
    /**
     * Thumbnail filename in the new download folder for tab button
     */
    private String thumbnailFileName;
    /**
     * Last update date of thumbnail
     */
    private String thumbnailLastUpdate;
    /**
     * Config filename of channel
     */
    private String configFileName;
    /**
     * Start date of channel validity
     */
    private String validStartDate;
    /**
     * End date of channel validity
     */
    private String validEndDate;
    /**
     * The date of creation
     */
    private String createdAt;
    /**
     * The date of the last update
     */
    private String lastUpdate;


    public Channel(String channelId, String title, String thumbnailFileName, String thumbnailLastUpdate
            , String configFileName, String validStartDate, String validEndDate
            , String createdAt, String lastUpdate) {
        this.channelId = channelId;
        this.title = title;
        this.thumbnailFileName = thumbnailFileName;
        this.thumbnailLastUpdate = thumbnailLastUpdate;
        this.configFileName = configFileName;
        this.validStartDate = validStartDate;
        this.validEndDate = validEndDate;
        this.createdAt = createdAt;
        this.lastUpdate = lastUpdate;
    }

    /**
     * Method that compares current time with present data and checks whether Channel is valid
     *
     * @return true if valid, false if invalid
     */
    public boolean isValid() {
        // Evaluated against the current time on every call, so the result can change while the app
        // runs. Any DateCompare result other than inside_range counts as invalid.
        return (CUOUtil.isCurrentDateWithinDates(validStartDate, validEndDate) == CUOUtil.DateCompare.inside_range);
    }

    public String getChannelId() {
        return channelId;
    }

    public String getConfigFileName() {
        return configFileName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getThumbnailFileName() {
        return thumbnailFileName;
    }

    public String getThumbnailLastUpdate() {
        return thumbnailLastUpdate;
    }

    public String getTitle() {
        return title;
    }

    public String getValidEndDate() {
        return validEndDate;
    }

    public String getValidStartDate() {
        return validStartDate;
    }
}
