/*
 * Value object for a content action that opens a Uri, carrying a browser flag plus the validity
 * start and end dates that are passed up to the superclass constructor.
 */
package com.pelnetia.connect.config.parser;

import android.net.Uri;

/**
 * Url Object.
 */
public class URL extends Object {
	private Uri url;
	private boolean browserEnabled;
	
	public URL(Uri url, boolean browserEnabled, String validStartDate, String validEndDate) {
		super(validStartDate, validEndDate);
		this.url = url;
		this.browserEnabled = browserEnabled;
	}
	
	public Uri getUrl() {
		return url;
	}

	public boolean isBrowserEnabled() {
		return browserEnabled;
	}
}
