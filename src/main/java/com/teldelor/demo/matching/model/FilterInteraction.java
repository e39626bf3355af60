/*
 * Fixed set of interaction filter options, each pairing a string resource id for its label with a
 * key string, all under the group title "interaction". The enum constants are process-wide
 * singletons, so the mutable selected flag is shared by every holder of a constant. Parcelling
 * writes only the ordinal and reads back that same constant, so the selection never travels inside
 * the parcel.
 */
package com.teldelor.demo.matching.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;

import com.teldelor.demo.R;
import com.teldelor.demo.models.register.forms.FormField;

public enum FilterInteraction implements FilterItemInterface{
    Connected(R.string.filter_interaction_connected, "connect"),
    MeetingRequested(R.string.filter_interaction_meeting_requested, "appointment"),
    Messaged(R.string.filter_interaction_messaged,"message"),
    NotRelevant(R.string.filter_interaction_not_relevant, "notRelevant");

    private final @StringRes int titleStringId;
    private final String key;
    private boolean selected;

    FilterInteraction(@StringRes int title, String key) {
        this.titleStringId = title;
        this.key = key;
    }

    @Override
    public @StringRes int getTitleStringId() {
        return this.titleStringId;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public FormField.FieldType getFieldType() {
        return FormField.FieldType.Unknown;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is stored, so reordering or inserting constants changes what an
        // existing parcel decodes to; Messaged, for example, is written as 2.
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<FilterInteraction> CREATOR
            = new Parcelable.Creator<FilterInteraction>() {
        public FilterInteraction createFromParcel(Parcel parcel) {
            // An ordinal outside 0 to 3 throws ArrayIndexOutOfBoundsException.
            return values()[parcel.readInt()];
        }

        public FilterInteraction[] newArray(int size) {
            return new FilterInteraction[size];
        }
    };

    @Override
    public String getTitle() {
        return null;
    }
    @Override
    public String getGroupTitle() {
        return "interaction";
    }


}
