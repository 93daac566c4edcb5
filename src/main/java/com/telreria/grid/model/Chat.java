/*
 * Carries one row of the chats list. Gson fills the annotated fields from the server's snake_case
 * keys, the setters let code build or adjust a row, and isRead is set afterwards through
 * setIsRead.
 */
package com.telreria.grid.model;

import com.google.gson.annotations.SerializedName;

/**
 * A conversation in the chats list. The names are the other party's; isRead comes from
 * GridDBHelper, not from the server.
 */
public class Chat {

	@SerializedName("conversation_id")
	private String conversationID;
	@SerializedName("sender_id")
	private String senderID;
	@SerializedName("receiver_id")
	private String receiverID;
	@SerializedName("first_name")
	private String firstName;
	@SerializedName("last_name")
	private String lastName;
	/**
	 * Only deserialization fills this field, since it has a getter but no setter.
	 */
	@SerializedName("message_time")
	private String timeStamp;
	private String isRead;

	public String getConversationID() {
		return conversationID;
	}

	public void setConversationID(String conversationID) {
		this.conversationID = conversationID;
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

	public String getTimeStamp() {
		return timeStamp;
	}

	public String getIsRead() {
		return isRead;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}

	@Override
	public String toString() {
		// Unset parts print as null, e.g. Chat{c1, Bob Ray, read null} before setIsRead runs.
		return "Chat{" + conversationID + ", " + firstName + " " + lastName + ", read " + isRead + "}";
	}
}
