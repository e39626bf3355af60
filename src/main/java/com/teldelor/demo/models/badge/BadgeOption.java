/*
 * Describes badge layout: the order in which parts appear and the styling of each text or code
 * part. Gson fills it through BadgeOptionDeserializer using dash-cased keys and custom adapters.
 * The result can then pass through Parcels and be compared by value.
 */
package com.teldelor.demo.models.badge;

import android.net.ParseException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.teldelor.demo.tools.json.BooleanSerializer;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.Arrays;

public class BadgeOption implements Parcelable {
    /**
     * Default part order, used only by the no-argument constructor.
     */
    private static final String[] ORDERS = new String[] { "photo", "gender", "fullname", "position", "companyname", "countryname", "city", "code" };
    /**
     * Order of badge parts as names. From JSON it arrives as one semicolon-separated string.
     */
    public ArrayString order;
    public BadgeOptionField fullname;
    public BadgeOptionField gender;
    public BadgeOptionField countryname;
    public BadgeOptionField city;
    public BadgeOptionField bc;
    public BadgeOptionField position;
    public BadgeOptionField qr;
    public BadgeOptionField companyname;

    /**
     * Fields are read in the same order writeToParcel writes them, which is not the declaration
     * order. Changing either side alone breaks unparcelling.
     */
    public BadgeOption(Parcel in) {
        order = new ArrayString(in.createStringArrayList());
        gender = in.readParcelable(BadgeOptionField.class.getClassLoader());
        fullname = in.readParcelable(BadgeOptionField.class.getClassLoader());
        position = in.readParcelable(BadgeOptionField.class.getClassLoader());
        companyname = in.readParcelable(BadgeOptionField.class.getClassLoader());
        countryname = in.readParcelable(BadgeOptionField.class.getClassLoader());
        city = in.readParcelable(BadgeOptionField.class.getClassLoader());
        bc = in.readParcelable(BadgeOptionField.class.getClassLoader());
        qr = in.readParcelable(BadgeOptionField.class.getClassLoader());
    }

    public BadgeOption() {
        // The list is copied into ArrayString, so it can be changed without touching ORDERS.
        order = new ArrayString(Arrays.asList(ORDERS));
    }

    public static final Creator<BadgeOption> CREATOR = new Creator<BadgeOption>() {
        @Override
        public BadgeOption createFromParcel(Parcel in) {
            return new BadgeOption(in);
        }

        @Override
        public BadgeOption[] newArray(int size) {
            return new BadgeOption[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Turns a JSON object into a BadgeOption with a dedicated Gson. That Gson has no BadgeOption
     * adapter, so fromJson uses reflection and does not call back into this method.
     */
    public static class BadgeOptionDeserializer implements JsonDeserializer<BadgeOption> {
        @Override
        public BadgeOption deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            try {
                BadgeOption badge = null;
                // Any JSON that is not an object gives null.
                if(json.isJsonObject()) {
                    Log.d("BadgeOption", "" + json.toString());
                    BooleanSerializer boolTypeAdapter = new BooleanSerializer();
                    UserBadgeDescription.IntegerDeserializer intTypeAdapter = new UserBadgeDescription.IntegerDeserializer();
                    // LOWER_CASE_WITH_DASHES maps camel-case fields to dashed keys, so fontSize
                    // reads "font-size" and sameLine reads "same-line". The other adapters cover
                    // order strings, font weights, and number and boolean values.
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(ArrayString.class, new StringSetDeserializer())
                            .registerTypeAdapter(FontWeight.class, new FontWeightDeserializer())
                            .registerTypeAdapter(Integer.class, intTypeAdapter)
                            .registerTypeAdapter(int.class, intTypeAdapter)
                            .registerTypeAdapter(Boolean.class, boolTypeAdapter)
                            .registerTypeAdapter(boolean.class, boolTypeAdapter)
                            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES)
                            .serializeNulls()
                            .create();

                    badge = gson.fromJson(json.toString(), BadgeOption.class);
                    Log.d("BadgeOption", (badge == null ? "null" : badge.toString()));
                }

                return badge;
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract for the Parcel constructor.
        dest.writeStringList(order);
        dest.writeParcelable(gender, flags);
        dest.writeParcelable(fullname, flags);
        dest.writeParcelable(position, flags);
        dest.writeParcelable(companyname, flags);
        dest.writeParcelable(countryname, flags);
        dest.writeParcelable(city, flags);
        dest.writeParcelable(bc, flags);
        dest.writeParcelable(qr, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BadgeOption)) return false;

        BadgeOption option = (BadgeOption) o;

        if (order != null ? !order.equals(option.order) : option.order != null) return false;
        if (gender != null ? !gender.equals(option.gender) : option.gender != null) return false;
        if (fullname != null ? !fullname.equals(option.fullname) : option.fullname != null)
            return false;
        if (position != null ? !position.equals(option.position) : option.position != null)
            return false;
        if (companyname != null ? !companyname.equals(option.companyname) : option.companyname != null)
            return false;
        if (countryname != null ? !countryname.equals(option.countryname) : option.countryname != null)
            return false;
        if (city != null ? !city.equals(option.city) : option.city != null) return false;
        if (bc != null ? !bc.equals(option.bc) : option.bc != null) return false;
        return qr != null ? qr.equals(option.qr) : option.qr == null;
    }

    @Override
    public int hashCode() {
        int result = order != null ? order.hashCode() : 0;
        result = 31 * result + (gender != null ? gender.hashCode() : 0);
        result = 31 * result + (fullname != null ? fullname.hashCode() : 0);
        result = 31 * result + (position != null ? position.hashCode() : 0);
        result = 31 * result + (companyname != null ? companyname.hashCode() : 0);
        result = 31 * result + (countryname != null ? countryname.hashCode() : 0);
        result = 31 * result + (city != null ? city.hashCode() : 0);
        result = 31 * result + (bc != null ? bc.hashCode() : 0);
        result = 31 * result + (qr != null ? qr.hashCode() : 0);
        return result;
    }
}
