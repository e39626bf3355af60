/*
 * Two-option type filter, each option holding a string resource id for its label and a key string,
 * under the group title "type". As with the other filter enums, the selected flag lives on the
 * singleton constant and is shared by every reference to it. Parcelling stores just the ordinal.
 */
package com.teldelor.demo.matching.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;

import com.teldelor.demo.R;
import com.teldelor.demo.models.register.forms.FormField;

public enum FilterType implements FilterItemInterface {
    TeamMembers(R.string.filter_type_team_members, "tm"),
    ExhibitingCompanies(R.string.filter_type_exhibiting_companies, "company");

    private final @StringRes
    int titleStringId;
    private final String key;
    private boolean selected;

    FilterType(@StringRes int title, String key) {
        this.titleStringId = title;
        this.key = key;
    }

    @Override
    public @StringRes
    int getTitleStringId() {
        return this.titleStringId;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public FormField.FieldType getFieldType() {
        // Always Unknown, so these options carry no form field type of their own.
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
        // TeamMembers is written as 0 and ExhibitingCompanies as 1; reordering the constants swaps
        // what older parcels decode to.
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<FilterType> CREATOR
            = new Parcelable.Creator<FilterType>() {
        public FilterType createFromParcel(Parcel parcel) {
            // Values other than 0 or 1 throw ArrayIndexOutOfBoundsException.
            return values()[parcel.readInt()];
        }

        public FilterType[] newArray(int size) {
            return new FilterType[size];
        }
    };

    @Override
    public String getTitle() {
        return null;
    }
    @Override
    public String getGroupTitle() {
        return "type";
    }


}
