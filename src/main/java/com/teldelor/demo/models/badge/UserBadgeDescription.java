/*
 * Holds a badge description (name, image, which profile fields to show, bar code type, colour and
 * options) and converts it between JSON, database cursors and Android parcels. One Gson builder,
 * set up once in the static block, serves both fromJson and toString, so parsing and printing use
 * the same adapters and naming rule. The Parcel constructor and writeToParcel must keep the same
 * field order, and equals and hashCode cover the same set of fields.
 */
package com.teldelor.demo.models.badge;

import android.database.Cursor;
import android.net.ParseException;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teldelor.demo.models.BaseObject;
import com.teldelor.demo.tools.json.BooleanSerializer;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public class UserBadgeDescription extends BaseObject {
    public String name;
    public String type;
    @SerializedName("category_id")
    public int categoryId;
    public String image;
    public boolean photo;
    public boolean gender;
    public boolean fullname;
    public boolean position;
    public boolean companyname;
    public boolean countryname;
    public boolean city;
    public BarCodeType code;
    @SerializedName("show_badge")
    public boolean showBadge;
    public String color;
    public BadgeOption options;

    /**
     * Only this constructor creates options; the other constructors, the Cursor one included,
     * leave options null, so code using those objects must allow for a null options.
     */
    public UserBadgeDescription() {
        super(0);
        options = new BadgeOption();
    }

    private static final GsonBuilder builder;

    static {
        BooleanSerializer serializer = new BooleanSerializer();
        IntegerDeserializer deserializer = new IntegerDeserializer();
        builder = new GsonBuilder()
                .registerTypeAdapter(ArrayString.class, new StringSetDeserializer())
                .registerTypeAdapter(FontWeight.class, new FontWeightDeserializer())
                .registerTypeAdapter(BarCodeType.class, new BarCodeTypeDeserializer())
                .registerTypeAdapter(Integer.class, deserializer)
                .registerTypeAdapter(int.class, deserializer)
                .registerTypeAdapter(Boolean.class, serializer)
                .registerTypeAdapter(boolean.class, serializer)
                .registerTypeAdapter(BadgeOption.class, new BadgeOption.BadgeOptionDeserializer())
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES)
                .serializeNulls();
    }


    /**
     * Returns null when json is null or empty, or when Gson rejects it as malformed, in which case
     * the stack trace is printed and not rethrown. A non-null result always has options set, since
     * a missing options is replaced with an empty BadgeOption.
     */
    public static UserBadgeDescription fromJson(String json) {
        UserBadgeDescription obj = null;
        if(!TextUtils.isEmpty(json)) {
            Gson gson = builder.create();
            try {
                obj = gson.fromJson(json, UserBadgeDescription.class);
                if(obj != null && obj.options == null) {
                    obj.options = new BadgeOption();
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    // Reads integers that may carry a "px" suffix; an empty value becomes 0
    public static class IntegerDeserializer implements JsonDeserializer<Integer> {
        @Override
        public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            try {
                // replace drops every "px", not just a trailing one, so "12px" gives 12 and "px"
                // alone leaves an empty string and thus 0. Other text that is not a whole number,
                // such as "1.5", makes parseInt throw, and null is returned after the stack trace
                // is printed.
                String value = json.getAsString().replace("px", "");
                return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
            } catch (ParseException | NumberFormatException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public UserBadgeDescription(long id) {
        super(id);
    }

    public UserBadgeDescription(long id, String name) {
        super(id);
        this.name = name;
    }


    public UserBadgeDescription(long id, String name, String type, int categoryId, String image, boolean photo, boolean gender, boolean fullname, boolean position, boolean companyname, boolean countryname, boolean city, String code, boolean showBadge, String color) {
        super(id);
        this.name = name;
        this.type = type;
        this.categoryId = categoryId;
        this.image = image;
        this.photo = photo;
        this.gender = gender;
        this.fullname = fullname;
        this.position = position;
        this.companyname = companyname;
        this.countryname = countryname;
        this.city = city;
        this.code = BarCodeType.fromString(code);
        this.showBadge = showBadge;
        this.color = color;
    }

    /**
     * Expects a row with every column named below. Flag columns are stored as integers where any
     * nonzero value reads as true, so 2 gives true and 0 gives false. No column feeds options, so
     * it stays null.
     */
    public UserBadgeDescription(Cursor cursor){
        super(cursor.getLong(cursor.getColumnIndex("id")));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.type = cursor.getString(cursor.getColumnIndex("type"));
        this.categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
        this.image = cursor.getString(cursor.getColumnIndex("image"));
        this.photo = cursor.getInt(cursor.getColumnIndex("photo")) != 0;
        this.gender = cursor.getInt(cursor.getColumnIndex("gender")) != 0;
        this.fullname = cursor.getInt(cursor.getColumnIndex("fullname")) != 0;
        this.position = cursor.getInt(cursor.getColumnIndex("position")) != 0;
        this.companyname = cursor.getInt(cursor.getColumnIndex("companyname")) != 0;
        this.countryname = cursor.getInt(cursor.getColumnIndex("countryname")) != 0;
        this.city = cursor.getInt(cursor.getColumnIndex("city")) != 0;
        this.code = BarCodeType.fromString(cursor.getString(cursor.getColumnIndex("code")));
        this.showBadge = cursor.getInt(cursor.getColumnIndex("show_badge")) != 0;
        this.color = cursor.getString(cursor.getColumnIndex("color"));
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the BaseObject part read
     * by super. A change on one side must be mirrored on the other, or every later field is read
     * from the wrong bytes.
     */
    public UserBadgeDescription(Parcel source) {
        super(source);
        name = source.readString();
        type = source.readString();
        categoryId = source.readInt();
        image = source.readString();
        photo = source.readByte() != 0;
        gender = source.readByte() != 0;
        fullname = source.readByte() != 0;
        position = source.readByte() != 0;
        companyname = source.readByte() != 0;
        countryname = source.readByte() != 0;
        city = source.readByte() != 0;
        String codeName = source.readString();
        // A null name means code was unset when it was written, so null is kept instead of being
        // passed to fromString.
        code = codeName != null ? BarCodeType.fromString(codeName) : null;
        showBadge = source.readByte() != 0;
        color = source.readString();
        options = source.readParcelable(BadgeOption.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeInt(categoryId);
        dest.writeString(image);
        dest.writeByte(photo ? (byte) 1 : 0);
        dest.writeByte(gender ? (byte) 1 : 0);
        dest.writeByte(fullname ? (byte) 1 : 0);
        dest.writeByte(position ? (byte) 1 : 0);
        dest.writeByte(companyname ? (byte) 1 : 0);
        dest.writeByte(countryname ? (byte) 1 : 0);
        dest.writeByte(city ? (byte) 1 : 0);
        // The name of code is written rather than the enum itself, or null when code is unset.
        dest.writeString(code != null ? code.getName() : null);
        dest.writeByte(showBadge ? (byte) 1 : 0);
        dest.writeString(color);
        // options goes last as a nested Parcelable, matching the final readParcelable in the
        // Parcel constructor.
        dest.writeParcelable(options, flags);
    }

    public static final Parcelable.Creator<UserBadgeDescription> CREATOR = new Parcelable.Creator<UserBadgeDescription>() {
        public UserBadgeDescription createFromParcel(Parcel source) {
            return new UserBadgeDescription(source);
        }

        public UserBadgeDescription[] newArray(int size) {
            return new UserBadgeDescription[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserBadgeDescription)) return false;

        UserBadgeDescription that = (UserBadgeDescription) o;

        // The id held by BaseObject is not compared, so two descriptions with different ids but
        // identical fields count as equal.
        if (categoryId != that.categoryId) return false;
        if (photo != that.photo) return false;
        if (gender != that.gender) return false;
        if (fullname != that.fullname) return false;
        if (position != that.position) return false;
        if (companyname != that.companyname) return false;
        if (countryname != that.countryname) return false;
        if (city != that.city) return false;
        if (showBadge != that.showBadge) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (image != null ? !image.equals(that.image) : that.image != null) return false;
        // code is compared by reference, not with equals.
        if (code != that.code) return false;
        if (color != null ? !color.equals(that.color) : that.color != null) return false;
        return options != null ? options.equals(that.options) : that.options == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, again leaving out id, through the multiply-by-31
        // chain, so objects that are equal get the same hash.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + categoryId;
        result = 31 * result + (image != null ? image.hashCode() : 0);
        result = 31 * result + (photo ? 1 : 0);
        result = 31 * result + (gender ? 1 : 0);
        result = 31 * result + (fullname ? 1 : 0);
        result = 31 * result + (position ? 1 : 0);
        result = 31 * result + (companyname ? 1 : 0);
        result = 31 * result + (countryname ? 1 : 0);
        result = 31 * result + (city ? 1 : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (showBadge ? 1 : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (options != null ? options.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints JSON through the shared builder; serializeNulls makes unset fields, such as a
        // null color, appear as null instead of being left out.
        Gson gson = builder.create();
        return gson.toJson(this);
    }
}
