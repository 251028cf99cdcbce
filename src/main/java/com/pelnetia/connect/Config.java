/*
 * Collects the app's constants: server URLs built on one local base address, names of JSON files
 * and server directories, names for local storage, preference keys and a few numeric limits. Every
 * field is static final, so the class holds no state and needs no call order. Changing the base in
 * one place moves the primary, secondary, log and support URLs together.
 */
package com.pelnetia.connect;

/**
 * The app's settings. The servers are the stand-in server of stubs/server on this machine
 * ("java stubs/server/StubServer.java 18080 stubs/server/data"); the secondary is a second root
 * of it.
 */
public class Config {

    /**
     * Base of every server URL below. The primary, secondary and log roots are path prefixes on
     * this one host and port, so primary resolves to this base plus /primary.
     */
    private static final String ASC_STUB_SERVER = "http://localhost:18080";

    public static final String ASC_PRIMARY_SERVER_URL = ASC_STUB_SERVER + "/primary";
    public static final String ASC_SECONDARY_SERVER_URL = ASC_STUB_SERVER + "/secondary";

    /**
     * Bare file names with no directory part.
     */
    public static final String ASC_VERSION_FILE_NAME = "version.json";
    public static final String ASC_APP_MARKET_FILE_NAME = "app_market.json";
    public static final String ASC_PUSH_NOTIFICATION_FILE_NAME = "push_notification.json";
    public static final String ASC_CHANNEL_FILE_NAME = "channel.json";

    /**
     * Server-side directory names. The first has the same text as
     * ASC_LOCAL_RESOURCE_DIRECTORY_NAME but is a separate constant, so either can change alone.
     */
    public static final String ASC_SERVER_RESOURCE_DIRECTORY_NAME = "resources";
    public static final String ASC_SERVER_RESOURCE_MARKER_DIRECTORY_NAME = "marker";
    public static final String ASC_SERVER_RESOURCE_OBJECT_DIRECTORY_NAME = "object";

    /**
     * The log root uses the same base, and a user and password pair for basic authentication goes
     * with it.
     */
    public static final String ASC_LOG_SERVER_URL = ASC_STUB_SERVER + "/log";
    public static final String ASC_LOG_PASS_PHRASE = "connect-log";
    public static final String ASC_BASIC_AUTH_USER = "connect";
    public static final String ASC_BASIC_AUTH_PASSWORD = "connect-password";

    /**
     * Built from the primary root, so it follows any change to ASC_PRIMARY_SERVER_URL.
     */
    public static final String ASC_SUPPORT_PAGE_URL = ASC_PRIMARY_SERVER_URL + "/support.html";
    public static final String ASC_INQUIRY_MAIL_ADDRESS = "support@pelnetia.example";
    public static final String ASC_INQUIRY_MAIL_TITLE = "お問い合わせ";

    /**
     * Names for local storage; each .dat name is a bare file name.
     */
    public static final String ASC_LOCAL_RESOURCE_DIRECTORY_NAME = "resources";
    public static final String ASC_CHANNEL_THUMBNAIL_DIRECTORY_NAME = "thumbnails";
    public static final String ASC_CONTENT_CONFIG_DIRECTORY_NAME = "configs";
    public static final String ASC_MARKER_DIRECTORY_NAME = "markers";
    public static final String ASC_OBJECT_DIRECTORY_NAME = "objects";
    public static final String ASC_CHANNEL_CONFIG_LOCAL_FILE_NAME = "channel.dat";
    public static final String ASC_CHANNEL_THUMBNAIL_FILE_NAME_DICTIONARY = "thumbnail_dictionary.dat";
    public static final String ASC_MARKER_RESOURCE_FILE_NAME_DICTIONARY = "marker_dictionary.dat";
    public static final String ASC_OBJECT_RESOURCE_FILE_NAME_DICTIONARY = "object_dictionary.dat";
    public static final String ASC_DETECTED_CONTENT_ID_DICTIONARY = "detected_content_ids.dat";
    public static final String ASC_CONFIG_FILE_RETRIEVE_DATE_TIME_DICTIONARY = "config_retrieved_dates.dat";
    public static final String ASC_CHANNEL_ACCESS_DATE_TIME_DICTIONARY = "channel_access_dates.dat";
    public static final String ASC_POOLED_LOG_ARRAY = "pooled_logs.dat";

    public static final String ASC_SHARED_PREFERENCE_NAME = "connect";
    public static final String ASC_USER_DEFAULT_USER_PROFILE_SEX = "ASC_USER_PROFILE_SEX";
    public static final String ASC_USER_DEFAULT_USER_PROFILE_AGE = "ASC_USER_PROFILE_AGE";
    public static final String ASC_USER_DEFAULT_USER_PROFILE_AREA = "ASC_USER_PROFILE_AREA";
    public static final String ASC_USER_DEFAULT_APP_STORE_URL = "ASC_APP_STORE_URL";
    /**
     * Placeholder text for a profile value that is unknown.
     */
    public static final String ASC_USER_PROFILE_UNKNOWN_VALUE = "未設定";

    /**
     * Launch count threshold of 5. The seconds values that follow are one hour (3600) for config
     * retrieval and 7 * 24 * 3600 = 604800, one week, for the new-channel duration.
     */
    public static final int ASC_NUMBER_OF_APP_LAUNCHED_TIMES_FOR_RATING = 5;
    /** Seconds. */
    public static final long ASC_CONFIG_FILE_RETRIEVE_TIME_INTERVAL = 3600;
    /** Seconds. */
    public static final long ASC_CHANNEL_NEW_DISPLAY_DURATION = 7 * 24 * 3600;
}
