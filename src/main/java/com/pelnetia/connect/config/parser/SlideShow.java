/*
 * Describes a slideShow object: an ordered list of resource ids, an auto-download window, a
 * picture flag, an optional link and optional comments, with the validity window kept in the base
 * Object.
 */
package com.pelnetia.connect.config.parser;

import android.net.Uri;

import java.util.List;

public class SlideShow extends Object {

	/**
	 * Stored as ConfigParser built it; these ids are not checked against the resources list.
	 */
	private List<String> resourceIds;
	private String autoDlStartDate;
	private String autoDlEndDate;
	private boolean takePictureEnabled;
	/**
	 * Null when the config has no url string.
	 */
	private Uri url;
	/**
	 * False when the config omits browserEnabled.
	 */
	private boolean browserEnabled;
	/**
	 * Null when the config has no comments array, which is distinct from an empty list.
	 */
	private List<String> comments;

	public SlideShow(List<String> resourceIds, String autoDlStartDate, String autoDlEndDate, String validStartDate, String validEndDate, boolean isTakePictureEnabled, Uri url,
			boolean browserEnabled, List<String> comments) {

		super(validStartDate, validEndDate);

		this.resourceIds = resourceIds;
		this.autoDlStartDate = autoDlStartDate;
		this.autoDlEndDate = autoDlEndDate;
		takePictureEnabled = isTakePictureEnabled;
		this.url = url;
		this.browserEnabled = browserEnabled;
		this.comments = comments;
	}

	public List<String> getResourceIds() {
		return resourceIds;
	}

	public String getAutoDlStartDate() {
		return autoDlStartDate;
	}

	public String getAutoDlEndDate() {
		return autoDlEndDate;
	}

	public boolean isTakePictureEnabled() {
		return takePictureEnabled;
	}

	public Uri getUrl() {
		return url;
	}

	public boolean isBrowserEnabled() {
		return browserEnabled;
	}

	public List<String> getComments() {
		return comments;
	}
}
