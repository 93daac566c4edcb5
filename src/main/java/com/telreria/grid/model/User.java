package com.telreria.grid.model;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user, as the sign-in and sign-up responses give it and UserPreference keeps it.
 */
public class User {

	@SerializedName("user_id")
	private String userId;
	private String access_token;
	private String mobile_num;
	private String first_name;
	private String last_name;

	public String getUserId() {
		return userId;
	}

	public String getAccess_token() {
		return access_token;
	}

	@Override
	public String toString() {
		return "User{" + userId + ", " + first_name + " " + last_name + ", " + mobile_num + "}";
	}
}
