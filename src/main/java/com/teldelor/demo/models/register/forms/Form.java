/*
 * Holds one registration form as an id, a name and a list of FormField entries, and fetches the
 * list of all forms. Request builds the shared ApiRegister service on its first call, enqueues
 * getFormList, and hands the listener either the body or an ApiError. Parcel support writes and
 * reads only id and then name, so a parcelled copy starts with an empty field list.
 */
package com.teldelor.demo.models.register.forms;

import android.os.Parcel;
import android.os.Parcelable;

import com.teldelor.demo.tools.request.ApiError;
import com.teldelor.demo.tools.request.ResponseListener;
import com.teldelor.demo.tools.request.ServiceGenerator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("unused")
public class Form implements Parcelable {

    public static final Creator<Form> CREATOR = new Creator<Form>() {
        @SuppressWarnings({"ConstantConditions"})
        @Override
        public Form createFromParcel(Parcel in) {
            Form instance = new Form();
            // Reads values in the same order writeToParcel wrote them, id first and then name; the
            // Integer from readValue is unboxed into the int field.
            instance.id = (Integer) in.readValue(Integer.class.getClassLoader());
            instance.name = (String) in.readValue(String.class.getClassLoader());
            return instance;
        }

        @Override
        public Form[] newArray(int size) {
            return new Form[size];
        }
    };
    /**
     * Retrofit 2 Service Implementation
     */
    private static ApiRegister apiRegister;

    /**
     * Request of all forms as list
     *
     * @param listener response with list of all forms
     */
    @SuppressWarnings("all")
    public static void Request(final ResponseListener<List<Form>> listener) {
        // The service is created once and kept in the static field, so later calls reuse it.
        if (apiRegister == null) {
            apiRegister = ServiceGenerator.INSTANCE.createService(ApiRegister.class);
        }
        apiRegister.getFormList().enqueue(new Callback<List<Form>>() {
            @Override
            public void onResponse(Call<List<Form>> call, Response<List<Form>> response) {
                if (response.isSuccessful()) {
                    // The listener may be null; each callback path checks it before reporting.
                    if (listener != null) listener.onResponse(response.body(), null);
                } else {
                    // A response that is not successful is turned into an ApiError by parseError,
                    // and the body passed to the listener is null.
                    if (listener != null) listener.onResponse(null, ApiError.Companion.parseError(response));
                }
            }

            @Override
            public void onFailure(Call<List<Form>> call, Throwable t) {
                if (listener != null) {
                    // A failure with no response at all is reported with the fixed code -100 and
                    // the throwable's localized message.
                    ApiError apiError = new ApiError(-100, t.getLocalizedMessage(), null, false);
                    listener.onResponse(null, apiError);
                }
            }
        });
    }

    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("name")
    private String name;
    // entities
    private List<FormField> fields = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(name);
    }

    public List<FormField> getFields() {
        return fields;
    }

    /**
     * Copies the elements into the existing list, so a reference obtained earlier from getFields
     * sees the new contents, while later changes to the argument list do not reach this form.
     */
    public void setFields(List<FormField> fields) {
        this.fields.clear();
        this.fields.addAll(fields);
    }
}
