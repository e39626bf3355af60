/*
 * Groups a titled message with a count and lazily loads the messages that belong to it from the
 * database helper.
 */
package com.teldelor.demo.models;

import android.database.Cursor;

import com.teldelor.demo.tools.AppDelegate;

import java.util.ArrayList;

public class MessageInfo {
	public String title;
	public Message message;
	public long count;
	protected ArrayList<Message> subMessages;

	public MessageInfo(String title, Message message, long count) {
		this.title = title;
		this.message = message;
		this.count = count;
		subMessages = new ArrayList<>();
	}

	/**
	 * Reads a fixed run of columns starting at i. With i = 0, column 0 is the title, the Message
	 * is built from column 1 onward, and the count is column 11.
	 */
	public MessageInfo(Cursor c, int i) {
		this.title = c.getString(i);
		this.message = new Message(c, i + 1);
		this.count = c.getLong(i + 11);
		subMessages = new ArrayList<>();
	}

	/**
	 * Loads through the shared database helper only while the list is empty, so an empty result
	 * triggers a new query on every call.
	 */
	public ArrayList<Message> getSubMessages() {
		if (subMessages.size() == 0)
			subMessages = AppDelegate.instance.getDbHelper().getMessagesFromInfo(this);

		return subMessages;
	}
}
