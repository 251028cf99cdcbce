/*
 * Describes a webm video object parsed by ConfigParser: the resource that holds it, an
 * auto-download window as raw strings, a matrix built from sixteen config values and optional link
 * settings, with the validity window kept in the base Object.
 */
package com.pelnetia.connect.config.parser;

import android.net.Uri;

import jp.torrerix.math.Matrix4x4;

public class Movie extends Object{

	/**
	 * ConfigParser requires this id to match a Resource in the same config.
	 */
	private String resourceId;
	private String autoDlStartDate;
	private String autoDlEndDate;
	private Matrix4x4 matrix;
	private boolean takePictureEnabled;
	/**
	 * Null when the config has no url key.
	 */
	private Uri url;
	/**
	 * False when the config omits browserEnabled.
	 */
	private boolean browserEnabled;
	
	public Movie(String resourceId,String autoDlStartDate,String autoDlEndDate,String validStartDate,String validEndDate, Matrix4x4 matrix, boolean takePictureEnabled, Uri url,boolean browserEnabled){
		super(validStartDate, validEndDate);
		
		this.resourceId = resourceId;
		this.autoDlStartDate = autoDlStartDate;
		this.autoDlEndDate = autoDlEndDate;
		this.matrix = matrix;
		this.takePictureEnabled = takePictureEnabled;
		this.url = url;
		this.browserEnabled = browserEnabled;
	}

	public String getResourceId() {
		return resourceId;
	}
	
	public String getAutoDlStartDate() {
		return autoDlStartDate;
	}

	public String getAutoDlEndDate() {
		return autoDlEndDate;
	}

	public Matrix4x4 getMatrix() {
		return matrix;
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

}
