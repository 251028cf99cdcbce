/*
 * Holds a user's sex, age and area as strings. Each getter returns
 * Config.ASC_USER_PROFILE_UNKNOWN_VALUE in place of a null field, so callers never receive null.
 */
package com.pelnetia.connect.core;

import com.pelnetia.connect.Config;

import java.io.Serializable;

public class UserProfile implements Serializable {

	private String sex;
	private String age;
	private String area;

	public UserProfile(String sex, String age, String area) {
		this.sex = sex;
		this.age = age;
		this.area = area;
	}

	public String getSex() {
		return sex == null ? Config.ASC_USER_PROFILE_UNKNOWN_VALUE : sex;
	}


	public String getAge() {
		return age == null ? Config.ASC_USER_PROFILE_UNKNOWN_VALUE : age;
	}

	public String getArea() {
		return area == null ? Config.ASC_USER_PROFILE_UNKNOWN_VALUE : area;
	}

}
