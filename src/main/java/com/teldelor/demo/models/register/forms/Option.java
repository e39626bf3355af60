/*
 * Holds one choice of a select field: a value used as its key, a textValue used as its label, a
 * selected flag, and an optional info object. Simple XML annotations let it be read from an
 * element whose text is the label and whose value and selected attributes fill the other fields.
 * The non-strict root ignores anything else in that element. It also serves as a
 * FilterItemInterface item, with its label as the title and its value as the key. Only textValue,
 * value and selected go into a Parcel.
 */
package com.teldelor.demo.models.register.forms;

import android.os.Parcel;
import android.os.Parcelable;

import com.teldelor.demo.matching.model.FilterItemInterface;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(strict = false)
public class Option implements FilterItemInterface {

    //region fields
    @Text(required = false)
    String textValue;

    @Attribute(name = "value", required = false)
    String value;

    @Attribute(name = "selected", required = false)
    Boolean selected = false;

    /**
     * Has no XML annotation and is not parcelled, so it exists only on Options built with the
     * three-argument constructor.
     */
    private Object info;
    //endregion

    //region constructor
    public Option() {
    }

    public Option(String value, String textValue) {
        this.value = value;
        this.textValue = textValue;
    }

    public Option(String value, String textValue, Object info) {
        this.value = value;
        this.textValue = textValue;
        this.info = info;
    }
    //endregion

    //region getter & setter
    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean getSelected() {
        return selected;
    }

    /**
     * Receives boxed arguments. A primitive boolean argument resolves to the setSelected(boolean)
     * overload instead.
     */
    public void setSelected(Boolean selected) {
        this.selected = selected;
    }
    //endregion

    //region selection
    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    //endregion

    //region overrides
    @Override
    public String toString() {
        return getTextValue();
    }
    //endregion

    //region static
    public static Option emptyOption() {
        // Placeholder entry whose value is the empty string.
        return new Option("", "Please choose");
    }

    /**
     * The items list must be non-null. Each string becomes both value and label, in the same
     * order.
     */
    public static List<Option> fromStringList(List<String> items) {
        List<Option> list = new ArrayList<>();
        for(String str : items) {
            list.add(new Option(str, str));
        }
        return list;
    }
    //endregion

    //region public
    public boolean hasInfo() {
        return this.info != null;
    }

    public Object getInfo() {
        return this.info;
    }

    //endregion

    //region FilterItemInterface
    @Override
    public String getGroupTitle() {
        return null;
    }

    @Override
    public int getTitleStringId() {
        return 0;
    }

    @Override
    public String getTitle() {
        return getTextValue();
    }

    @Override
    public String getKey() {
        return getValue();
    }

    @Override
    public FormField.FieldType getFieldType() {
        return FormField.FieldType.Unknown;
    }
    //endregion

    //region parcelable
    public static final Parcelable.Creator<Option> CREATOR = new Parcelable.Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel in) {
            return new Option(in);
        }

        @Override
        public Option[] newArray(int size) {
            return new Option[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel writes them: textValue, value, then a byte where 1
     * means selected.
     */
    public Option(Parcel in) {
        textValue = in.readString();
        value = in.readString();
        selected = in.readByte() == (byte)1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.textValue);
        dest.writeString(this.value);
        dest.writeByte((byte)(this.selected ? 1 : 0));
    }
    //endregion
}
