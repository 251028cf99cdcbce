/*
 * Turns the channel JSON object into a ChannelConfig. It requires a thumbnailPath string and a
 * channels array in which every entry has all nine channel fields. Validation is all-or-nothing:
 * any missing value logs the failing field and makes the whole parse return null rather than
 * skipping the entry. Per-channel values are echoed to the log only when the channel-parse debug
 * point is on.
 */
package com.pelnetia.connect.config.parser;

import com.pelnetia.connect.core.Logs;
import com.pelnetia.connect.core.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelParser {

    /**
     * parse the channel.json file to perform channel json parsing
     * <p/>
     * Parse information so that you can refer from JSONObject
     *
     * @param json channel file stored as JSONObject format
     * @return Class for referencing channel json contents
     */
    public static ChannelConfig parseChannels(JSONObject json) {
        Logs.log("Parsing channel file...");

        String thumbnailPath = null;

        try {
            // getString throws when the key is missing, so the catch folds that case into the null
            // check below.
            thumbnailPath = json.getString("thumbnailPath");
        } catch (JSONException e) {
            thumbnailPath = null;
        }
        if (thumbnailPath == null) {
            // The logged value is always null at this point.
            Logs.log("Channel parse error in thumbnailPath: %s", thumbnailPath);
            return null;
        }

        List<Channel> channels = null;
        // A missing key leaves channels null and leads to the same error log as a malformed array.
        if (json.has("channels")) {
            // getChannels also returns null for a malformed entry.
            channels = getChannels(json);
        }
        if (channels == null) {
            Logs.log("Channel parse error in channels");
            return null;
        }

        // Reached only when both parts are present, so a returned config never has a null path or
        // list.
        ChannelConfig channelConfig = new ChannelConfig(thumbnailPath, channels);
        Logs.log("Channel file parse completed.");
        return channelConfig;
    }

    /**
     * Parse the contents of channels part of channel.json.
     *
     * @param jsonObject json information for parsing
     * @return ArrayList of Channel class
     */
    private static List<Channel> getChannels(JSONObject jsonObject) {
        if (Util.isDebugMode(Util.DebugPoint.Show_Channel_Parse_Result)) {
            Logs.log("==== Channels ====");
        }

        // optJSONArray gives null when the key is absent or does not hold an array, so both cases
        // end here.
        JSONArray jsonArray = jsonObject.optJSONArray("channels");
        if (jsonArray == null) {
            Logs.log("Channel parse error: no channels");
            return null;
        }
        // Sized to the array length, since on success every element becomes one Channel.
        List<Channel> channels = new ArrayList<Channel>(jsonArray.length());

        // Entries are handled in array order, and the first invalid one stops the loop and
        // discards the channels already built.
        for (int i = 0; i < jsonArray.length(); i++ ) {
            JSONObject data = jsonArray.optJSONObject(i);

            // optString with a null fallback turns a missing key into null for the checks below.
            String channelId = data.optString("id", null);
            String title = data.optString("title", null);
            String thumbnailFileName = data.optString("thumbnailFileName", null);
            String thumbnailLastUpdate = data.optString("thumbnailLastUpdate", null);
            String configFileName = data.optString("configFileName", null);
            String validStartDate = data.optString("validStartDate", null);
            String validEndDate = data.optString("validEndDate", null);
            String createdAt = data.optString("createdAt", null);
            String lastUpdate = data.optString("lastUpdate", null);

            // Checked in constructor order, so only the first missing field is logged; for
            // example, an entry lacking both title and configFileName reports only title.
            if (channelId == null) {
                Logs.log("Channel parse error in id: %s", channelId);
                return null;
            }
            if (title == null) {
                Logs.log("Channel parse error in title: %s", title);
                return null;
            }
            if (thumbnailFileName == null) {
                Logs.log("Channel parse error in thumbnailFileName: %s", thumbnailFileName);
                return null;
            }
            if (thumbnailLastUpdate == null) {
                Logs.log("Channel parse error in thumbnailLastUpdate: %s", thumbnailLastUpdate);
                return null;
            }
            if (configFileName == null) {
                Logs.log("Channel parse error in configFileName: %s", configFileName);
                return null;
            }
            if (validStartDate == null) {
                // From here on the channel id is logged as well, since it is already known to be
                // present.
                Logs.log("Channel parse error in validStartDate:%s for channelId:%s", validStartDate, channelId);
                return null;
            }
            if (validEndDate == null) {
                Logs.log("Channel parse error in validEndDate:%s for channelId:%s", validEndDate, channelId);
                return null;
            }
            if (createdAt == null) {
                Logs.log("Channel parse error in createdAt:%s for channelId:%s", createdAt, channelId);
                return null;
            }
            if (lastUpdate == null) {
                Logs.log("Channel parse error in lastUpdate:%s for channelId:%s", lastUpdate, channelId);
                return null;
            }

            // Printed only after all nine checks pass, so the debug log lists only accepted
            // channels.
            if (Util.isDebugMode(Util.DebugPoint.Show_Channel_Parse_Result)) {
                Logs.log("channelId: %s", channelId);
                Logs.log("title: %s", title);
                Logs.log("thumbnailFileName: %s", thumbnailFileName);
                Logs.log("thumbnailLastUpdate: %s", thumbnailLastUpdate);
                Logs.log("configFileName: %s", configFileName);
                Logs.log("validStartDate: %s", validStartDate);
                Logs.log("validEndDate: %s", validEndDate);
                Logs.log("createdAt: %s", createdAt);
                Logs.log("lastUpdate: %s", lastUpdate);
                Logs.log("");
            }

            // Date strings are stored as given and are interpreted only later, when
            // Channel.isValid compares them with the current time.
            channels.add(new Channel(channelId, title, thumbnailFileName, thumbnailLastUpdate, configFileName, validStartDate, validEndDate, createdAt, lastUpdate));
        }

        if (Util.isDebugMode(Util.DebugPoint.Show_Channel_Parse_Result)) {
            Logs.log("========");
        }
        // A non-null result means every entry passed; an empty array yields an empty list, not
        // null.
        return channels;
    }
}
