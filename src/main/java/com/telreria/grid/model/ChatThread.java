/*
 * Serializable record of one chat conversation: its id, the time of its last message and a read
 * flag, all held as strings and filled through plain setters.
 */
package com.telreria.grid.model;

import java.io.Serializable;

public class ChatThread implements Serializable {

	private String conversation_id;
	private String dt_last_msg;
	/**
	 * Read flag kept as a string; the messaging service stores "0" when it creates a thread from
	 * an incoming push.
	 */
	private String isRead;

	public ChatThread() {
		super();
	}

	public String getConversation_id() {
		return conversation_id;
	}

	public String getDt_last_msg() {
		return dt_last_msg;
	}

	public String getIsRead() {
		return isRead;
	}

	public void setConversation_id(String conversation_id) {
		this.conversation_id = conversation_id;
	}

	public void setDt_last_msg(String dt_last_msg) {
		this.dt_last_msg = dt_last_msg;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}

}
