/*
 * Badge subtype that holds an Exhibitor and can be rebuilt from a Parcel through its CREATOR. All
 * parcel reading is handed to Badge, and this class reads nothing of its own.
 */
package com.teldelor.demo.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ExhibitorBadge extends Badge {
	public Exhibitor exhibitor;

	public ExhibitorBadge(long id) {
		super(id);
	}

	public ExhibitorBadge() {
		super(0);
	}

	public static final Parcelable.Creator<ExhibitorBadge> CREATOR = new Parcelable.Creator<ExhibitorBadge>() {
		public ExhibitorBadge createFromParcel(Parcel in) {
			return new ExhibitorBadge(in);
		}

		public ExhibitorBadge[] newArray(int size) {
			return new ExhibitorBadge[size];
		}
	};

	/**
	 * Only super(in) runs here, so exhibitor is not set from the parcel.
	 */
	public ExhibitorBadge(Parcel in) {
		super(in);
	}
}
