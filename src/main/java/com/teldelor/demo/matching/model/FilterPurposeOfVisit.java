/*
 * Fixed set of visit-purpose filter options, each pairing a string resource id for its label with
 * a key string, grouped under "purpose". Each constant is a singleton with a mutable selected
 * flag, so toggling it through setSelected is seen by every user of that constant. A parcel
 * carries only the ordinal, and decoding returns the shared constant with whatever selection it
 * currently holds.
 */
package com.teldelor.demo.matching.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.StringRes;

import com.teldelor.demo.R;
import com.teldelor.demo.models.register.forms.FormField;

public enum FilterPurposeOfVisit implements FilterItemInterface {
    FindBuyers(R.string.purpose_find_buyers,"find_buyer"),
    FindSuppliers(R.string.purpose_find_suppliers,"find_supplier"),
    FindResellers(R.string.purpose_find_resellers,"find_reseller"),
    WantBeReseller(R.string.purpose_be_reseller,"be_reseller"),
    FindPartners(R.string.purpose_find_partners,"business_partner");

    private final @StringRes int titleStringId;
    private final String key;
    private boolean selected;

    FilterPurposeOfVisit(@StringRes int title, String key) {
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
        // Ordinal encoding ties parcels to declaration order: FindResellers is written as 2 and
        // read back as values()[2].
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<FilterPurposeOfVisit> CREATOR
            = new Parcelable.Creator<FilterPurposeOfVisit>() {
        public FilterPurposeOfVisit createFromParcel(Parcel parcel) {
            // Any value outside 0 to 4 throws ArrayIndexOutOfBoundsException.
            return values()[parcel.readInt()];
        }

        public FilterPurposeOfVisit[] newArray(int size) {
            return new FilterPurposeOfVisit[size];
        }
    };

    @Override
    public String getTitle() {
        // Label text is reachable only through getTitleStringId; this returns null.
        return null;
    }

    @Override
    public String getGroupTitle() {
        return "purpose";
    }


}
