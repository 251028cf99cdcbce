/*
 * Holds app-wide state in one lazily created instance: the application context, the parsed channel
 * config, the selected channel and its application, and the content server URL. Each load method
 * builds a fresh loader from the stored context and the caller's delegate, then starts it. So
 * setContext must run before any load, and a channel should be selected before loadMarkers or
 * loadObjects, which hand the stored application on. Per-channel maps of detected content ids,
 * config retrieval times and channel access times are saved as objects under the resource
 * directory. Each call loads, changes and saves one of them back whole.
 */
package com.pelnetia.connect.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelnetia.connect.Config;
import com.pelnetia.connect.config.parser.Application;
import com.pelnetia.connect.config.parser.Channel;
import com.pelnetia.connect.config.parser.ChannelConfig;
import com.pelnetia.connect.config.parser.Content;
import com.pelnetia.connect.config.parser.PushNotification;
import com.pelnetia.connect.cuo.CUOUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ApplicationManager {
	
	/**
	 * The single shared instance, created on the first getDefaultManager call and never replaced
	 * afterwards.
	 */
	private static ApplicationManager instance = null;
	private Context context;
	private ChannelConfig channelConfig;
	private Application application;
	private String contentServerUrl;
	private Date configFileRetrievedDateTime;
	private Channel currentSelectedChannel;
	private VersionLoader versionLoader;
	private AppMarketLoader appMarketLoader;
	private PushNotificationLoader pushNotificationLoader;
	private ChannelLoader channelLoader;
	private ChannelThumbnailLoader channelThumbnailLoader;
	private ConfigLoader configLoader;
	private MarkerResourceLoader markerLoader;
	private ObjectResourceLoader objectLoader;
	private Logger logger;
	/**
	 * Only its accessors read or write this flag; sendLog decides anonymity through
	 * Util.shouldIncludeUserProfileInLog instead.
	 */
	private boolean shouldSendUserProfile = true;
	
	public static ApplicationManager getDefaultManager()
	{
		if (instance == null)
			instance = new ApplicationManager();
		return instance;
	}
	
	public Channel getCurrentSelectedChannel() {
		return currentSelectedChannel;
	}

	public void setCurrentSelectedChannel(Channel channel) {
		currentSelectedChannel = channel;
		
		if (currentSelectedChannel != null)
		{
			// Selecting a channel also reloads application from that channel's locally saved
			// config. Passing null clears the selection but keeps the previous application.
			application = ConfigLoader.loadApplicationFromLocal(channel);
		}
		
	}
	
	
	public void loadVersion(VersionLoader.VersionLoaderDelegate delegate)
	{
		// Each call replaces the stored loader reference without cancelling the earlier one, so a
		// previous load keeps reporting to its own delegate.
		versionLoader = new VersionLoader(context, delegate);
		versionLoader.loadVersion();
	}
	
	public void loadAppMarket(AppMarketLoader.AppMarketLoaderDelegate delegate)
	{
		appMarketLoader = new AppMarketLoader(context, delegate);
		appMarketLoader.loadAppMarket();
	}
	
	public void loadPushNotification(PushNotificationLoader.PushNotificationLoaderDelegate delegate)
	{
		pushNotificationLoader = new PushNotificationLoader(context, delegate);
		pushNotificationLoader.loadPushNotification();
	}
	
	public void loadChannelSettings(ChannelLoader.ChannelLoaderDelegate delegate)
	{
		channelLoader = new ChannelLoader(context, delegate);
		channelLoader.loadChannel();
	}
	
	public void loadChannelThumbnails(ChannelConfig config, ChannelThumbnailLoader.ChannelThumbnailLoaderDelegate delegate)
	{
		channelThumbnailLoader = new ChannelThumbnailLoader(context, delegate);
		channelThumbnailLoader.loadThumbnails(config);
	}
	
	public void loadAllConfigSettings(ConfigLoader.ConfigLoaderDelegate delegate)
	{
		configLoader = new ConfigLoader(context, delegate);
		// Requires channelConfig to be set, normally by ChannelLoader after a successful parse; a
		// null config throws here.
		configLoader.loadContentConfigFiles(channelConfig.getChannels());
	}
	
	public void loadConfigSettings(Channel channel, ConfigLoader.ConfigLoaderDelegate delegate)
	{
		configLoader = new ConfigLoader(context, delegate);
		configLoader.loadConfig(channel);
	}

	public void loadMarkers(MarkerResourceLoader.MarkerResourceLoaderDelegate delegate, List<Content> liveContents)
	{
		if (markerLoader != null)
		{
			// Any running marker load is cancelled before its loader is replaced. The new loader
			// works on the stored application and the given live contents.
			markerLoader.cancelAllOperations();
		}
		
		markerLoader = new MarkerResourceLoader(context, delegate);
		markerLoader.loadResources(application, liveContents);
	}
	
	public void loadObjects(ObjectResourceLoader.ObjectResourceLoaderDelegate delegate, List<Content> liveContents)
	{
		if (objectLoader != null)
		{
			// Same replace-and-cancel order as loadMarkers, for object resources.
			objectLoader.cancelAllOperations();
		}
		
		objectLoader = new ObjectResourceLoader(context, delegate);
		objectLoader.loadResources(application, liveContents);
	}
	
	public void registerContentIdAsDetected(String contentId, Channel channel)
	{
		// The saved map goes from channel id to that channel's detected content ids. A missing
		// file starts an empty map, and an id already listed returns early without a write, so an
		// id appears at most once per channel. Example: saved {"c1":["a"]}; registering "b" for c1
		// saves {"c1":["a","b"]}, and registering "a" again changes nothing.
		@SuppressWarnings("unchecked")
		Map<String, List<String>> dictionary = (Map<String, List<String>>) Util.loadObjectFromLocal(Util.getResourceDirectoryPath() + "/" + Config.ASC_DETECTED_CONTENT_ID_DICTIONARY);
		List<String> list;
		if (dictionary == null)
			dictionary = new HashMap<String, List<String>>();
		
		if (dictionary != null && dictionary.containsKey(channel.getChannelId())) {
			list = dictionary.get(channel.getChannelId());
			if (list.contains(contentId))
			{
				return;
			}
		} else {
			// A channel with no entry yet gets a new list holding just this id.
			list = new ArrayList<String>(1);
		}
		
		Logs.log("Registering contentId: %s as detected id.", contentId);
		
		list.add(contentId);
		dictionary.put(channel.getChannelId(), list);
		Util.saveObjectToLocal(dictionary, Util.getResourceDirectoryPath() + "/" + Config.ASC_DETECTED_CONTENT_ID_DICTIONARY);
	}
	
	public void removeRegisteredDetectedContentId(String contentId, Channel channel)
	{
		@SuppressWarnings("unchecked")
		Map<String, List<String>> dictionary = (Map<String, List<String>>) Util.loadObjectFromLocal(Util.getResourceDirectoryPath() + "/" + Config.ASC_DETECTED_CONTENT_ID_DICTIONARY);
		List<String> list;
		// Nothing saved yet means there is nothing to remove.
		if (dictionary == null)
			return;
		
		if (dictionary != null && dictionary.containsKey(channel.getChannelId())) {
			list = dictionary.get(channel.getChannelId());
			Logs.log("Before: %s", list);
			if (list.contains(contentId))
			{
				Logs.log("Removing contentId: %s from detected list.", contentId);
				// List.remove(Object) drops the first equal entry, which is the only one because
				// registration never adds duplicates.
				list.remove(contentId);
				dictionary.put(channel.getChannelId(), list);
				Util.saveObjectToLocal(dictionary, Util.getResourceDirectoryPath() + "/" + Config.ASC_DETECTED_CONTENT_ID_DICTIONARY);
				// The "After" log reads the map back from storage, so it shows what was actually
				// saved.
				Logs.log("After: %s", loadLocalSavedDetectedContentIdList(channel));
			}
		} 
	}
	
	/**
	 * Returns the stored list for a known channel, or a new empty list when the file or the
	 * channel entry is missing; never null.
	 */
	@SuppressWarnings("unchecked")
	public List<String> loadLocalSavedDetectedContentIdList(Channel channel)
	{
		Map<String, List<String>> dictionary = (Map<String, List<String>>) Util.loadObjectFromLocal(Util.getResourceDirectoryPath() + "/" + Config.ASC_DETECTED_CONTENT_ID_DICTIONARY);
		if (dictionary != null && dictionary.containsKey(channel.getChannelId()))
		{
			return dictionary.get(channel.getChannelId());
		}
		return new ArrayList<String>();
	}
	
	public SharedPreferences getSharedPreferences()
	{
		// Needs setContext to have run first, since it reads through the stored context.
		return context.getSharedPreferences(Config.ASC_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
	
	public void setContext(Context context) {
		// Keeps the application context, not the one passed in, so the long-lived singleton does
		// not hold on to an Activity.
		this.context = context.getApplicationContext();
	}
	
	public Context getContext()
	{
		return context;
	}
	
	public String getContentServerUrl() {
		return contentServerUrl;
	}

	public void setContentServerUrl(String contentServerUrl) {
		this.contentServerUrl = contentServerUrl;
	}
	
	/**
	 * Each notification gets its own Timer, which ends once it has posted. Notifications dated in
	 * the past are skipped; the rest fire at their date. All share id 1024, so a later
	 * notification replaces one still showing.
	 */
	public void scheduleNotification(List<PushNotification> notifications)
	{
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		for (final PushNotification push : notifications)
		{
			Date pushDate = CUOUtil.getDateFromString(push.getNotificationDateTime());
			if (pushDate.before(new Date()))
				continue;
			final Timer timer = new Timer();
			// The task runs on the Timer's own background thread at pushDate, not on the main
			// thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Notification.Builder builder = new Notification.Builder(context);
					builder.setContentTitle(push.getMessage());
					builder.setTicker(push.getMessage());
					builder.setAutoCancel(true);
					// The notification's time is the moment it actually fires, which can trail
					// pushDate slightly.
					builder.setWhen(System.currentTimeMillis());
					builder.setSmallIcon(android.R.drawable.ic_dialog_info);
					manager.notify(1024, builder.getNotification());
					timer.cancel();
				}
			}, pushDate);
			Logs.log("scheduled notification: %s, %s", push.getMessage(), pushDate);
		}
	}
	
	public void sendLog(Log log)
	{
		
		// Without permission to include the profile, the log is rebuilt with only its date. A
		// ContentViewed log also keeps the selected channel id and its content id. The rebuilt log
		// gets a profile of three "-" values. A ContentViewed log with no selected channel is
		// dropped. With permission, the log passes on unchanged.
		if ( ! Util.shouldIncludeUserProfileInLog())
		{
			Logs.log("User profile prohibited. Sending anonymous log.");
			switch (log.getActionType()) {
			case AppLaunch:
				log = new Log(log.getDate());
				break;
			case ContentViewed:
				if (currentSelectedChannel != null)
					log = new Log(log.getDate(), currentSelectedChannel.getChannelId(), log.getContentId());
				else 
				{
					Logs.log("No channel selected.");
					return;
				}
				break;
			default:
				log = new Log(log.getDate());
				break;
			}
			log.setUserProfile(new UserProfile("-","-","-"));
			log.print();
		}
		if (logger == null)
			logger = new Logger();
		logger.sendLog(log);
	}
	
	public void saveRetrievedConfigFileDateTime(Date date, Channel channel)
	{
		@SuppressWarnings("unchecked")
		Map<String, Date> dictionary = (Map<String, Date>) Util.loadObjectFromLocal(Util.getResourceDirectoryPath() + "/" + Config.ASC_CONFIG_FILE_RETRIEVE_DATE_TIME_DICTIONARY);
		if (dictionary == null)
			dictionary = new HashMap<String, Date>();
		
		// Overwrites any earlier retrieval time for the channel, so only the latest one is kept.
		dictionary.put(channel.getChannelId(), date);
		Util.saveObjectToLocal(dictionary, Util.getResourceDirectoryPath() + "/" + Config.ASC_CONFIG_FILE_RETRIEVE_DATE_TIME_DICTIONARY);
	}
	
	@SuppressWarnings("unchecked")
	public boolean shouldRetrieveConfigFile(Channel channel)
	{
		// True when no retrieval time is stored for the channel, or when the stored one is older
		// than ASC_CONFIG_FILE_RETRIEVE_TIME_INTERVAL seconds. Example with an interval of 3600:
		// last retrieved 3601 s ago gives 3601000 > 3600000, so true; exactly 3600 s ago gives
		// false.
		Map<String, Date> dictionary = (Map<String, Date>) Util.loadObjectFromLocal(Util.getResourceDirectoryPath() + "/" + Config.ASC_CONFIG_FILE_RETRIEVE_DATE_TIME_DICTIONARY);
		if (dictionary != null && dictionary.containsKey(channel.getChannelId())) {
			Date now = new Date();
			long timeInterval = now.getTime() - dictionary.get(channel.getChannelId()).getTime();
			if (timeInterval > Config.ASC_CONFIG_FILE_RETRIEVE_TIME_INTERVAL * 1000)
			{
				Logs.log("Passed config file retrieve time interval.");
				return true;
			}
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * A channel counts as new only if it was never accessed and its createdAt lies within
	 * ASC_CHANNEL_NEW_DISPLAY_DURATION seconds of now. After saveChannelAccess it is never new
	 * again.
	 */
	@SuppressWarnings("unchecked")
	public boolean isChannelNew(Channel channel)
	{
		boolean isNew;
		
		// Only whether a key exists matters here; the stored access date itself is never compared.
		Map<String, Date> dictionary = (Map<String, Date>) Util.loadObjectFromLocal(Util.getResourceDirectoryPath() + "/" + Config.ASC_CHANNEL_ACCESS_DATE_TIME_DICTIONARY);
		if (dictionary != null && dictionary.containsKey(channel.getChannelId())) {
			isNew = false;
		} else {
			
			Date channelStartDate = CUOUtil.getDateFromString(channel.getCreatedAt());
			Date now = new Date();
			// Example with a duration of 86400: created two hours ago gives 7200000 < 86400000, so
			// the channel is new. A createdAt in the future gives a negative interval, which also
			// counts as new.
			long timeInterval = now.getTime() - channelStartDate.getTime();
			if (timeInterval < Config.ASC_CHANNEL_NEW_DISPLAY_DURATION * 1000)
			{
				isNew = true;
			} else {
				isNew = false;
			}
		}

		return isNew;
	}
	
	@SuppressWarnings("unchecked")
	public void saveChannelAccess(Channel channel)
	{
		if (channel == null)
		{
			Logs.log("Channel is nil!");
			return;
		}
		
		Map<String, Date> dictionary = (Map<String, Date>) Util.loadObjectFromLocal(Util.getResourceDirectoryPath() + "/" + Config.ASC_CHANNEL_ACCESS_DATE_TIME_DICTIONARY);
		if (dictionary == null)
			dictionary = new HashMap<String, Date>();
		
		// Stamps the current time under the channel id, replacing any earlier access time.
		dictionary.put(channel.getChannelId(), new Date());
		Util.saveObjectToLocal(dictionary, Util.getResourceDirectoryPath() + "/" + Config.ASC_CHANNEL_ACCESS_DATE_TIME_DICTIONARY);
		Logs.log("Saved channel access date time for channel: %s", channel.getChannelId());
	}

	public ChannelConfig getChannelConfig() {
		return channelConfig;
	}

	public void setChannelConfig(ChannelConfig channelConfig) {
		this.channelConfig = channelConfig;
	}

	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	public void setConfigFileRetrievedDateTime(
			Date configFileRetrievedDateTime) {
		this.configFileRetrievedDateTime = configFileRetrievedDateTime;
	}

	public boolean shouldSendUserProfile() {
		return shouldSendUserProfile;
	}

	public void setShouldSendUserProfile(boolean shouldSendUserProfile) {
		this.shouldSendUserProfile = shouldSendUserProfile;
	}
	

}
