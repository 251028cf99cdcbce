/*
 * Value holder for one mail entry: recipient address, title and body, plus validity start and end
 * strings handed to the superclass.
 */
package com.pelnetia.connect.config.parser;

/**
 * Mail Object.
 */
public class Mail extends Object {

	private String toAddress;
	private String title;
	private String message;

	public Mail(String toAddress, String title, String message, String validStartDate, String validEndDate) {
		// Object here is this package's class, because java.lang.Object has no two-argument
		// constructor.
		super(validStartDate, validEndDate);
		this.toAddress = toAddress;
		this.title = title;
		this.message = message;
	}

	public String getToAddress() {
		return toAddress;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}
}
