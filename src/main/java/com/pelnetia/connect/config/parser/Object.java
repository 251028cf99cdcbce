/*
 * Base class that stores, as raw strings, the validity window shared by content objects; inside
 * this package, its name hides java.lang.Object.
 */
package com.pelnetia.connect.config.parser;

public class Object {

	private String validStartDate;
	private String validEndDate;
	
	public Object(String validStartDate,String validEndDate){
		
		this.validStartDate = validStartDate;
		this.validEndDate = validEndDate;
	}
	
	public String getValidStartDate() {
		return validStartDate;
	}

	public String getValidEndDate() {
		return validEndDate;
	}
	
}
