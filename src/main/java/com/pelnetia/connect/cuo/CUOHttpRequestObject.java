/*
 * Pairs a request URL with a string map; the loader builds one request operation from each pair,
 * giving it both values.
 */
package com.pelnetia.connect.cuo;

import java.net.URL;
import java.util.Map;

public class CUOHttpRequestObject {
	
	private URL url;
	private Map<String, String> userInfo;
	
	public CUOHttpRequestObject(URL url, Map<String, String> userInfo) {
		this.url = url;
		this.userInfo = userInfo;
	}
	
	public URL getUrl() {
		return url;
	}
	
	public Map<String, String> getUserInfo() {
		return userInfo;
	}

}
