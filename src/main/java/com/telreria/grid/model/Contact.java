/*
 * Holds one phone contact, filled either by Gson from the server's keys or by the six-argument
 * constructor plus setters. It is Serializable so a whole Contact can travel in an Intent extra,
 * which is how the chat screen receives it under "contact".
 */
package com.telreria.grid.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A phone contact as verifyContacts answers it: status is "yes" for a user of the app, with that
 * user's id and the conversation id if the two have one. GridDBHelper keeps it.
 */
public class Contact implements Serializable {

	@SerializedName("user_id")
	private String userID;
	@SerializedName("first_name")
	private String firstName;
	@SerializedName("last_name")
	private String lastName;
	@SerializedName("mobile_num")
	private String mobileNumber;
	private String status;
	@SerializedName("conversation_id")
	private String conversationID;
	/**
	 * Neither the constructor nor toString touches this field; it stays null until setIsChange is
	 * called.
	 */
	private String isChange;

	/**
	 * Leaves every field null, for Gson or the setters to fill.
	 */
	public Contact() {
	}

	/**
	 * Sets every field except isChange.
	 */
	public Contact(String userID, String firstName, String lastName, String mobileNumber,
			String status, String conversationID) {
		this.userID = userID;
		this.firstName = firstName;
		this.lastName = lastName;
		this.mobileNumber = mobileNumber;
		this.status = status;
		this.conversationID = conversationID;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getConversationID() {
		return conversationID;
	}

	public void setConversationID(String conversationID) {
		this.conversationID = conversationID;
	}

	public String getIsChange() {
		return isChange;
	}

	public void setIsChange(String isChange) {
		this.isChange = isChange;
	}

	@Override
	public String toString() {
		// Example output: Contact{42, Bob Ray, 200, yes, c1}; isChange is left out.
		return "Contact{" + userID + ", " + firstName + " " + lastName + ", " + mobileNumber + ", "
				+ status + ", " + conversationID + "}";
	}
}
