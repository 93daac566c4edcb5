/*
 * Carries one chat message in both directions: Gson fills it from server JSON through the
 * annotated keys, and code can build one field by field through the setters, as when a push
 * arrives. Being Serializable lets a whole Message travel as an Intent extra or in a Bundle. How
 * the message text is read depends on dataType, and gridCodeType, title and country only matter
 * for a grid code.
 */
package com.telreria.grid.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A chat message, from the server (keys as in the push payload) or built from a push. dataType is
 * "0" text, "1" a grid code, "2" an image URL; status is "sender" or "receiver" for the reader.
 */
public class Message implements Serializable {

	/**
	 * conversation_id groups the messages of one chat, and Chat and Contact use the same key.
	 */
	@SerializedName("conversation_id")
	private String conversationID;
	@SerializedName("message_id")
	private String messageID;
	@SerializedName("first_name")
	private String firstName;
	@SerializedName("last_name")
	private String lastName;
	@SerializedName("sender_id")
	private String senderID;
	@SerializedName("receiver_id")
	private String receiverID;
	private String message;
	@SerializedName("message_time")
	private String timeStamp;
	/**
	 * Meaningful when dataType is "1", a grid code.
	 */
	@SerializedName("grid_code_type")
	private String gridCodeType;
	private String status;
	@SerializedName("data_type")
	private String dataType;
	@SerializedName("time_zone")
	private String timeZone;
	/**
	 * These three keys carry the sender's office, current and home grid codes alongside the
	 * message.
	 */
	@SerializedName("sender_office_grid_code")
	private String senderOfficeGrid;
	@SerializedName("sender_current_grid_code")
	private String senderCurrentGrid;
	@SerializedName("sender_home_grid_code")
	private String senderHomeGrid;
	@SerializedName("country_code")
	private String countryCode;
	/**
	 * The title and country_code describe the place of a shared grid code, as Places and Grid also
	 * hold them.
	 */
	@SerializedName("location_title")
	private String locationTitle;

	public String getConversationID() {
		return conversationID;
	}

	public void setConversationID(String conversationID) {
		this.conversationID = conversationID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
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

	public String getSenderID() {
		return senderID;
	}

	public void setSenderID(String senderID) {
		this.senderID = senderID;
	}

	public String getReceiverID() {
		return receiverID;
	}

	public void setReceiverID(String receiverID) {
		this.receiverID = receiverID;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getGridCodeType() {
		return gridCodeType;
	}

	public void setGridCodeType(String gridCodeType) {
		this.gridCodeType = gridCodeType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public void setSenderOfficeGrid(String senderOfficeGrid) {
		this.senderOfficeGrid = senderOfficeGrid;
	}

	public void setSenderCurrentGrid(String senderCurrentGrid) {
		this.senderCurrentGrid = senderCurrentGrid;
	}

	public void setSenderHomeGrid(String senderHomeGrid) {
		this.senderHomeGrid = senderHomeGrid;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getLocationTitle() {
		return locationTitle;
	}

	public void setLocationTitle(String locationTitle) {
		this.locationTitle = locationTitle;
	}

	@Override
	public String toString() {
		// Unset parts print as null, e.g. Message{m9 in c1 from 42, 0: Hi at null} when no time
		// was set.
		return "Message{" + messageID + " in " + conversationID + " from " + senderID + ", " + dataType + ": "
				+ message + " at " + timeStamp + "}";
	}
}
