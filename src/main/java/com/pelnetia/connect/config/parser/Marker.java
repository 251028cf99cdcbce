/*
 * Holds the resource id a content is tied to and its validity window as raw strings; ConfigParser
 * rejects the config when resourceId matches no Resource.
 */
package com.pelnetia.connect.config.parser;

public class Marker {

	private String resourceId;
	private String validStartDate;
	private String validEndDate;
	
	public Marker(String resourceId, String validStartDate, String validEndDate){
		
		this.resourceId = resourceId;
		this.validStartDate = validStartDate;
		this.validEndDate = validEndDate;
	}
	
	public String getResourceId(){
		return resourceId;
	}

	public String getValidStartDate() {
		return validStartDate;
	}

	public String getValidEndDate() {
		return validEndDate;
	}
	
}
