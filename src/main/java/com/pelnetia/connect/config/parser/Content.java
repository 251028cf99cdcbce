/*
 * Pairs a content id and title with its Marker and with the Object subclass chosen by
 * ConfigParser.getObject; in this package, Object means the package's own class, not
 * java.lang.Object.
 */
package com.pelnetia.connect.config.parser;

public class Content {

	private String contentId;
	private String title;
	private Marker marker;
	private Object object;
	
	public Content(String contentId, String title,Marker marker,Object object){
		
		this.contentId = contentId;
		this.title = title;
		this.marker = marker;
		this.object = object;
	}

	public String getContentId() {
		return contentId;
	}
	
	public String getTitle() {
		return title;
	}

	public Marker getMarker() {
		return marker;
	}

	public Object getObject() {
		return object;
	}

}
