/*
 * Value object pairing a scheme Uri with a store Uri, with validity start and end dates passed up
 * to the superclass constructor.
 */
package com.pelnetia.connect.config.parser;

import android.net.Uri;

/**
 * URLScheme Object.
 */
public class URLScheme extends Object {
	private Uri url;
	private Uri storeUrl;
	
	public URLScheme(Uri url, Uri storeUrl, String validStartDate, String validEndDate) {
		super(validStartDate, validEndDate);
		this.url = url;
		this.storeUrl = storeUrl;
	}

	public Uri getUrl() {
		return url;
	}

	public Uri getStoreUrl() {
		return storeUrl;
	}
	
}
