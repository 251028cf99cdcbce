/*
 * A serializable record of one usage event, either an app launch or a content view. It is stamped
 * with a device id, a formatted time and the user profile loaded at creation. Logger holds these
 * in memory and writes lists of them to a pooled file when sending fails.
 */
package com.pelnetia.connect.core;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Log implements Serializable{
    private Date date;

    public enum ActionType {
        AppLaunch,ContentViewed
    }

    private String deviceId;
    private String dateTime;
    private ActionType actionType;
    private String channelId;
    private String contentId;
    private UserProfile userProfile;


    public Log(Date date) {
        deviceId = loadUUID();
        Logs.log("UUID:%s", deviceId);
        // A 24-hour clock pattern with a Japanese locale in the default time zone; the raw Date is
        // kept alongside for getDate.
        dateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE).format(date);
        // AppLaunch by default; the content constructor overrides it, so channelId and contentId
        // stay null for launch events.
        actionType = ActionType.AppLaunch;
        userProfile = Util.loadUserProfile();
        this.date = date;
    }

    /* コンテンツ閲覧ログ */
    public Log(Date date, String channelId, String contentId) {
        this(date);
        actionType = ActionType.ContentViewed;
        this.channelId = channelId;
        this.contentId = contentId;
    }

    public String loadUUID() {
        String pathToUUID = ApplicationManager.getDefaultManager().getContext().getFilesDir().toString() + "/device-uuid";
        if (new File(pathToUUID).exists()) {
            // The id is generated only when the file is missing and is then reused by every later
            // Log; new String uses the default charset, which reads the ASCII UUID text unchanged.
            return new String(Util.loadBytes(pathToUUID));
        }
        String uuid = UUID.randomUUID().toString();
        Util.writeBytes(pathToUUID, uuid.getBytes());
        return uuid;
    }

    public void print() {
        Logs.log("--- Log ---");
        Logs.log("deviceId: %s",deviceId);
        Logs.log("dateTime: %s", dateTime);
        Logs.log("sex: %s", userProfile.getSex());
        Logs.log("age: %s", userProfile.getAge());
        Logs.log("area: %s", userProfile.getArea());
        switch (actionType) {
            case AppLaunch:
                Logs.log("actionType: AppLaunch");
                break;
            case ContentViewed:
                Logs.log("actionType: ContentViewed");
                Logs.log("channelId: %s", channelId);
                Logs.log("contentId: %s", contentId);
                break;
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDateTime() {
        return dateTime;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public String getContentId() {
        return contentId;
    }

    public String getChannelId() {
        return channelId;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public Date getDate() {
        return date;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }
}
