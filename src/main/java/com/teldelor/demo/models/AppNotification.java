/*
 * Notification record that can be built from a database cursor row or from a parcel and written
 * back to a parcel, with the id handled by BaseObject.
 */
package com.teldelor.demo.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class AppNotification extends BaseObject {
    /**
     * Names the columns the Cursor constructor reads, as one comma-separated string.
     */
    public static final String Columns = "id,owner_id,creator_id,text,type_id,isRead,time";
    public long ownerId;
    public long creatorId;
    public String text;
    public long type;
    public boolean isRead;
    public long time;

    public AppNotification(long id) {
        super(id);
    }
    public AppNotification(Cursor c) {
        super(c.getLong(c.getColumnIndex("id")));
        ownerId = c.getLong(c.getColumnIndex("owner_id"));
        creatorId = c.getLong(c.getColumnIndex("creator_id"));
        text = c.getString(c.getColumnIndex("text"));
        type = c.getLong(c.getColumnIndex("type_id"));
        // Stored as an integer; only 1 maps to true, and any other value maps to false.
        isRead = c.getInt(c.getColumnIndex("isRead")) == 1;
        time = c.getLong(c.getColumnIndex("time"));
    }
    public AppNotification(Parcel input) {
        // Fields must be read in exactly the order writeToParcel writes them: the base fields
        // first, then owner, creator, text, type, read flag and time.
        super(input);
        ownerId = input.readLong();
        creatorId = input.readLong();
        text = input.readString();
        type = input.readLong();
        isRead = input.readByte() == 1;
        time = input.readLong();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(ownerId);
        dest.writeLong(creatorId);
        dest.writeString(text);
        dest.writeLong(type);
        // The boolean goes out as one byte, 1 or 0, which the readByte check turns back into true
        // or false.
        dest.writeByte((byte) (isRead ? 1 : 0));
        dest.writeLong(time);
    }

    public static final Parcelable.Creator<AppNotification> CREATOR = new Parcelable.Creator<AppNotification>() {
        public AppNotification createFromParcel(Parcel in) {
            return new AppNotification(in);
        }

        public AppNotification[] newArray(int size) {
            return new AppNotification[size];
        }
    };

}
