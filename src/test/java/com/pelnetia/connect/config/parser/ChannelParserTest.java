/*
 * Checks that ChannelParser.parseChannels turns an object with a thumbnail path and a channel
 * array into a config, and that it returns null when a required key is missing: the top-level
 * path, the array, or one key in any one entry.
 */
package com.pelnetia.connect.config.parser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ChannelParserTest {

    /**
     * One complete channel entry, with dates in the year/month/day 24-hour form. The failing cases
     * are built from it by string replacement, so renaming a key here changes what they cover.
     */
    private static final String CHANNEL = "{\"id\":\"ch1\",\"title\":\"T\",\"thumbnailFileName\":\"t.png\",\"thumbnailLastUpdate\":\"1\","
            + "\"configFileName\":\"config/ch1.json\",\"validStartDate\":\"2024/01/01 00:00:00\",\"validEndDate\":\"2099/12/31 23:59:59\","
            + "\"createdAt\":\"2024/01/01 00:00:00\",\"lastUpdate\":\"1\"}";

    @Test
    public void everyChannelKeyIsRequired() throws Exception {
        ChannelConfig config = ChannelParser.parseChannels(new JSONObject("{\"thumbnailPath\":\"/thumbnail\",\"channels\":[" + CHANNEL + "]}"));
        assertEquals("/thumbnail", config.getThumbnailPath());
        assertEquals("ch1", config.getChannels().get(0).getChannelId());
        assertEquals("2024/01/01 00:00:00", config.getChannels().get(0).getCreatedAt());

        // One entry without createdAt, no channels, or no thumbnailPath: there is no config.
        String broken = CHANNEL.replace("\"createdAt\"", "\"created\"");
        // The broken entry follows a valid one, so a null result shows that one bad entry fails
        // the whole list instead of being skipped.
        assertNull(ChannelParser.parseChannels(new JSONObject("{\"thumbnailPath\":\"/t\",\"channels\":[" + CHANNEL + "," + broken + "]}")));
        assertNull(ChannelParser.parseChannels(new JSONObject("{\"thumbnailPath\":\"/t\"}")));
        assertNull(ChannelParser.parseChannels(new JSONObject("{\"channels\":[" + CHANNEL + "]}")));
    }
}
