/*
 * Builds one row of a message contact list, either a section header or a conversation partner. A
 * conversation row is read from a joined database cursor with message stats and the matching
 * person. Both kinds can be passed through a Parcel. The favourite hooks are left empty, so this
 * model takes no part in favourite syncing.
 */
package com.teldelor.demo.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teldelor.demo.tools.DateTimeTools;
import com.teldelor.demo.tools.db.DBCommonConstants;

import java.util.Date;
import java.util.HashMap;

public class MessageContact extends FavouritableModel {
	public String headerTitle;
	public String text = "";
	public int count;
	public Date lastTime;
	public boolean isFromMe = false;
	public int countUnreaded = 0;

	/**
	 * Holds CONTACTS_TYPE_HEADER or CONTACTS_TYPE_OBJECT, and the constructor used decides which.
	 */
	public int type;
	public static final int CONTACTS_TYPE_HEADER = 0;
	public static final int CONTACTS_TYPE_OBJECT = 1;

	public Person contact;

	/**
	 * A header row keeps only its title and uses id 0, with contact left null.
	 */
	public MessageContact(String headerTitle) {
		super(0);

		this.headerTitle = headerTitle;
		type = CONTACTS_TYPE_HEADER;
	}

	/**
	 * The id comes from the prefixed visitor_id column. The message columns after it are optional,
	 * and each is read only when getColumnIndex finds it, so a query without them leaves the field
	 * defaults.
	 */
	public MessageContact(Cursor cursor) {
		super(cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "visitor_id"))));

		type = CONTACTS_TYPE_OBJECT;

		int colIndex = cursor.getColumnIndex("message_count");
		if (colIndex > -1)
			this.count = cursor.getInt(colIndex);

		colIndex = cursor.getColumnIndex("message_max_time");
		if (colIndex > -1) {
			// The column stores seconds, and Date takes milliseconds. For example, 1700 becomes
			// 1,700,000 ms before it is passed to DateTimeTools.convertToLocalTime.
			long epoch = cursor.getLong(colIndex); //epoch utc
			this.lastTime = DateTimeTools.convertToLocalTime(new Date(epoch * 1000));
		}

		colIndex = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("user_message", "body"));
		if (colIndex > -1)
			this.text = cursor.getString(colIndex);

		colIndex = cursor.getColumnIndex("message_income");
		// Any positive message_income value sets isFromMe.
		if (colIndex > -1)
			this.isFromMe = cursor.getInt(colIndex) > 0;

		colIndex = cursor.getColumnIndex("count_unread");
		if (colIndex > -1)
			this.countUnreaded = cursor.getInt(colIndex);

		// The person type is chosen from which join columns are non-null. A non-null exhibitor_id
		// with admin > 0 gives an Exhibitor. A non-null exhibitor_id with admin of 0 or less gives
		// a Visitor marked TeamMember. Otherwise a non-null speaker_id gives a Speaker, and
		// anything else gives a plain Visitor. The admin column is read without checking that it
		// exists.
		int columnIndex = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("exhibitor", "exhibitor_id"));
		long admin = cursor.getLong(cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("visitor", "admin")));

		int speakerColumndIndex = cursor.getColumnIndex(DBCommonConstants.tableColumnCustomName("speaker", "speaker_id"));
		if (cursor.getType(columnIndex) != Cursor.FIELD_TYPE_NULL) {
			if (admin > 0)
				this.contact = new Exhibitor(cursor);
			else {
				this.contact = new Visitor(cursor);
				this.contact.setPersonState(PersonState.TeamMember);
			}
		} else if (cursor.getType(speakerColumndIndex) != Cursor.FIELD_TYPE_NULL) {
			this.contact = new Speaker(cursor);
		} else
			this.contact = new Visitor(cursor);
	}

	@Override
	protected void updateParamsForChangeFavouriteState(HashMap<String, String> params, boolean isInFavorites) {

	}

	@Override
	protected void updateDBFavouriteState() {
	}

	public static final Parcelable.Creator<MessageContact> CREATOR = new Parcelable.Creator<MessageContact>() {
		public MessageContact createFromParcel(Parcel in) {
			return new MessageContact(in);
		}

		public MessageContact[] newArray(int size) {
			return new MessageContact[size];
		}
	};

	/**
	 * The read order must exactly match writeToParcel, starting with the superclass data.
	 */
	public MessageContact(Parcel in) {
		super(in);
		headerTitle = in.readString();
		text = in.readString();
		count = in.readInt();
		long timestamp = in.readLong();
		// Long.MIN_VALUE is the marker writeToParcel uses for a null lastTime. The value is
		// otherwise raw milliseconds with no time-zone step.
		lastTime = timestamp == Long.MIN_VALUE ? null : new Date(timestamp);
		isFromMe = in.readByte() == 1;
        type = in.readInt();
        countUnreaded = in.readInt();
        contact = in.readParcelable(Person.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(headerTitle);
		dest.writeString(text);
		dest.writeInt(count);
		dest.writeLong(lastTime != null ? lastTime.getTime() : Long.MIN_VALUE);
		dest.writeByte((byte) (isFromMe ? 1 : 0));
        dest.writeInt(type);
        dest.writeInt(countUnreaded);
		dest.writeParcelable(contact, flags);
	}

}
