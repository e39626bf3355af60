/*
 * Badge subtype that holds a Visitor and can be rebuilt from a Parcel through its CREATOR. All
 * parcel reading is handed to Badge, which leaves visitor unset.
 */
package com.teldelor.demo.models;

import android.os.Parcel;
import android.os.Parcelable;

public class VisitorBadge extends Badge {
	public Visitor visitor;

	public VisitorBadge(long id) {
		super(id);
	}

	public VisitorBadge() {
		super(0);
	}

	public static final Parcelable.Creator<VisitorBadge> CREATOR
			= new Parcelable.Creator<VisitorBadge>() {
		public VisitorBadge createFromParcel(Parcel in) {
			return new VisitorBadge(in);
		}

		public VisitorBadge[] newArray(int size) {
			return new VisitorBadge[size];
		}
	};

	public VisitorBadge(Parcel in) {
		super(in);
	}
}
