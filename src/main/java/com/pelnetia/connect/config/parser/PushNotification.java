/*
 * Holds one notification's message and date-time, both as the raw strings ConfigParser reads from
 * a pushNotifications element.
 */
package com.pelnetia.connect.config.parser;

public class PushNotification {

	private String message;
	private String notificationDateTime;
	
	public PushNotification(String message, String notificationDateTime) {

		this.message = message;
		this.notificationDateTime = notificationDateTime;
	}

	public String getNotificationDateTime() {
		return notificationDateTime;
	}

	public String getMessage() {
		return message;
	}
}
