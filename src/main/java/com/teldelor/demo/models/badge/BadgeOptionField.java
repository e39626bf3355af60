/*
 * Holds the styling of one badge part: colour, font, decoration, margins and weight. It can link a
 * second field and be marked to share a line. It is parcelled field by field, and equals and
 * hashCode recurse into the linked field.
 */
package com.teldelor.demo.models.badge;

import android.os.Parcel;
import android.os.Parcelable;

public class BadgeOptionField implements Parcelable {
    public String color;
    public int fontSize;
    public String fontFamily;
    public int fontStyle;
    public String textDecoration;
    public int marginTop;
    public int marginBottom;
    /**
     * Optional nested style. Parcelling, equals and hashCode all follow this link recursively.
     */
    public BadgeOptionField second;
    public boolean sameLine = false;
    /**
     * Defaults to Undefined rather than null.
     */
    public FontWeight fontWeight = FontWeight.Undefined;

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    protected BadgeOptionField(Parcel in) {
        color = in.readString();
        fontSize = in.readInt();
        fontFamily = in.readString();
        fontStyle = in.readInt();
        textDecoration = in.readString();
        marginTop = in.readInt();
        marginBottom = in.readInt();
        second = in.readParcelable(BadgeOptionField.class.getClassLoader());
        sameLine = in.readByte() != 0;
        // Weight travels as its text and is mapped back through fromText. Undefined round-trips,
        // and any unknown text becomes Undefined.
        fontWeight = FontWeight.fromText(in.readString());
    }

    /**
     * No-argument constructor that leaves sameLine false and fontWeight Undefined, for instances
     * built without a Parcel.
     */
    protected BadgeOptionField() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(color);
        dest.writeInt(fontSize);
        dest.writeString(fontFamily);
        dest.writeInt(fontStyle);
        dest.writeString(textDecoration);
        dest.writeInt(marginTop);
        dest.writeInt(marginBottom);
        dest.writeParcelable(second, flags);
        dest.writeByte((byte) (sameLine ? 1 : 0));
        // Stored as text rather than as an ordinal.
        dest.writeString(fontWeight.getText());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BadgeOptionField> CREATOR = new Creator<BadgeOptionField>() {
        @Override
        public BadgeOptionField createFromParcel(Parcel in) {
            return new BadgeOptionField(in);
        }

        @Override
        public BadgeOptionField[] newArray(int size) {
            return new BadgeOptionField[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BadgeOptionField)) return false;

        BadgeOptionField field = (BadgeOptionField) o;

        if (fontSize != field.fontSize) return false;
        if (fontStyle != field.fontStyle) return false;
        if (marginTop != field.marginTop) return false;
        if (marginBottom != field.marginBottom) return false;
        if (sameLine != field.sameLine) return false;
        if (color != null ? !color.equals(field.color) : field.color != null) return false;
        if (fontFamily != null ? !fontFamily.equals(field.fontFamily) : field.fontFamily != null)
            return false;
        // Enum values are compared by identity.
        if (fontWeight != field.fontWeight) return false;
        if (textDecoration != null ? !textDecoration.equals(field.textDecoration) : field.textDecoration != null)
            return false;
        // Recurses down the second chain, so two fields are equal only if their chains match to
        // the end.
        return second != null ? second.equals(field.second) : field.second == null;
    }

    @Override
    public int hashCode() {
        int result = color != null ? color.hashCode() : 0;
        result = 31 * result + fontSize;
        result = 31 * result + (fontFamily != null ? fontFamily.hashCode() : 0);
        result = 31 * result + (fontWeight != null ? fontWeight.hashCode() : 0);
        result = 31 * result + fontStyle;
        result = 31 * result + (textDecoration != null ? textDecoration.hashCode() : 0);
        result = 31 * result + marginTop;
        result = 31 * result + marginBottom;
        result = 31 * result + (second != null ? second.hashCode() : 0);
        result = 31 * result + (sameLine ? 1 : 0);
        return result;
    }
}
