/*
 * Builds the option list for a hidden select field and hands it to one listener through
 * didRequest. start() picks the source from the field's hidden type. Country and nationality lists
 * come at once from Country.getCountryNames(). Cities (Country type with a non-null text), gender
 * and category are fetched with Retrofit and reported from the callbacks. Network loads keep their
 * Call in the call field so that cancelRequest() can stop them. Every network callback builds a
 * fresh list, so a failed load reports an empty list rather than stale options.
 */
package com.teldelor.demo.models.register.forms;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.teldelor.demo.models.Country;
import com.teldelor.demo.models.VisitorCategory;
import com.teldelor.demo.tools.City;
import com.teldelor.demo.tools.request.ApiError;
import com.teldelor.demo.tools.request.ApiRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Loads the options of a hidden select field and reports them to OnResultRequestListener.
 * A pending request can be stopped with cancelRequest().
 */
public class HiddenFieldsRequestManager {

    private static final String TAG = "HidFldsReqMngr";

    //region fields
    private final FormFieldSelect field;
    private final String text;
    private final OnResultRequestListener listener;
    /**
     * Last enqueued network call. It stays null for the country and nationality lists, so
     * cancelRequest() does nothing for them.
     */
    private Call call;
    //endregion

    //region constructor
    public HiddenFieldsRequestManager(@NonNull FormFieldSelect field,
                                      String text,
                                      @NonNull OnResultRequestListener listener) {
        this.field = field;
        this.text = text;
        this.listener = listener;
    }
    //endregion

    //region public
    public HiddenFieldsRequestManager start() {
        // A hidden type without a case here returns without ever calling the listener.
        switch (field.getHiddenType()) {
            case Country:
                // The text is the city query. Any non-null value, even an empty string, switches
                // the Country field from the local country list to a city lookup.
                if (this.text == null) {
                    // The listener fires synchronously, before start() returns, so the caller must
                    // be ready for the result before calling start().
                    requestCountry(this.listener);
                } else {
                    this.call = requestCity(this.text, this.listener);
                }
                break;
            case Nationality:
                requestNationality(listener);
                break;
            case Gender:
                this.call = requestGender(listener);
                break;
            case Category:
                this.call = requestCategory(listener);
                break;
        }

        return this;
    }

    /**
     * This has an effect only for network-backed loads (cities, gender, category). Cancelling
     * afterwards lands in onFailure, which does not notify the listener for a cancelled call.
     */
    public void cancelRequest() {
        if(this.call != null && !this.call.isCanceled()) {
            this.call.cancel();
        }
    }
    //endregion

    //region private methods
    private void requestCountry(OnResultRequestListener listener) {
        List<Option> returnOpt = Option.fromStringList(Country.getCountryNames());
        listener.didRequest(returnOpt, null);
    }

    private Call requestCity(String text, OnResultRequestListener listener) {
        Call<List<City>> getCalls = ApiRequest.Companion.getRetrofit().create(ApiRegister.class).getCities(text);
        getCalls.enqueue(new Callback<List<City>>() {
            @Override
            public void onResponse(Call<List<City>> call, retrofit2.Response<List<City>> response) {
                ApiError error = null;
                List<Option> returnOpt = new ArrayList<>();
                if (response.isSuccessful()) {
                    List<City> cities = response.body();
                    if(null != cities) {
                        // Sorts the response list in place using City's own ordering, so the
                        // options appear in that order.
                        Collections.sort(cities);
                        for (City city : cities) {
                            // Builds the label from name and region. For example, name "Lyon" and
                            // region "Rhône" give "Lyon (Rhône)". An empty name falls back to the
                            // region alone, and an empty region leaves the bare name. The same
                            // string serves as both value and label.
                            String name = city.getName();
                            if(TextUtils.isEmpty(name)) {
                                name = city.getRegion();
                            } else if(!TextUtils.isEmpty(city.getRegion())) {
                                name += " (" + city.getRegion() + ")";
                            }
                            returnOpt.add(new Option(name, name));
                        }
                    }
                } else {
                    error = ApiError.Companion.parseError(response);
                    Log.e(TAG, "cities request error: " + error);
                }
                // A success with a null body gives an empty list and a null error. An HTTP error
                // gives an empty list and the parsed ApiError.
                listener.didRequest(returnOpt, error);
            }

            @Override
            public void onFailure(Call<List<City>> call, Throwable t) {
                // A cancellation is only logged. Any other failure gives the listener an empty
                // list with an error, so the options of an earlier lookup don't stay.
                if(call.isCanceled())
                    Log.e(TAG, "request was cancelled");
                else {
                    Log.e(TAG, "cities request error", t);
                    listener.didRequest(new ArrayList<Option>(), new ApiError());
                }
            }
        });
        // Returned so that start() can keep it for cancelRequest().
        return getCalls;
    }

    /**
     * Uses the same country names as the Country list, with each name as both value and label.
     */
    private void requestNationality(OnResultRequestListener listener) {
        List<Option> returnOpt = Option.fromStringList(Country.getCountryNames());
        listener.didRequest(returnOpt, null);
    }

    private Call requestCategory(OnResultRequestListener listener) {
        Call<List<VisitorCategory>> getCalls = ApiRequest.Companion.getRetrofit().create(ApiRegister.class).getVisitorGategories();
        getCalls.enqueue(new Callback<List<VisitorCategory>>() {
            @Override
            public void onResponse(Call<List<VisitorCategory>> call, retrofit2.Response<List<VisitorCategory>> response) {
                ApiError error = null;
                List<Option> returnOpt = new ArrayList<>();
                if (response.isSuccessful()) {
                    List<VisitorCategory> list = response.body();
                    if(null != list) {
                        for(VisitorCategory category : list) {
                            // The numeric id, turned into a string, becomes the value and the
                            // title becomes the label. The whole category is kept as info for
                            // callers that read getInfo().
                            returnOpt.add(new Option(Long.toString(category.id), category.title, category));
                        }
                    }
                } else {
                    error = ApiError.Companion.parseError(response);
                    Log.e(TAG, "cities request error: " + error);
                }
                listener.didRequest(returnOpt, error);
            }

            @Override
            public void onFailure(Call<List<VisitorCategory>> call, Throwable t) {
                if(call.isCanceled())
                    Log.e(TAG, "request was cancelled");
                else {
                    Log.e(TAG, "cities request error", t);
                    listener.didRequest(new ArrayList<Option>(), new ApiError());
                }
        }
    });
        return getCalls;
    }

    private Call requestGender(OnResultRequestListener listener) {
        Call<List<String>> getCalls = ApiRequest.Companion.getRetrofit().create(ApiRegister.class).getGender();
        getCalls.enqueue(new Callback<List<String>>() {
            @Override
            public void onResponse(Call<List<String>> call, retrofit2.Response<List<String>> response) {
                ApiError error = null;
                List<Option> returnOpt = new ArrayList<>();
                if (response.isSuccessful()) {
                    List<String> list = response.body();
                    if(null != list) {
                        for (String category : list) {
                            // Each gender string is both the value and the label.
                            returnOpt.add(new Option(category, category));
                        }
                    }
                } else {
                    error = ApiError.Companion.parseError(response);
                    Log.e(TAG, "cities request error: " + error);
                }
                listener.didRequest(returnOpt, error);
            }

            @Override
            public void onFailure(Call<List<String>> call, Throwable t) {
                if(call.isCanceled()) {
                    Log.e(TAG, "request was cancelled");
                } else {
                    Log.e(TAG, "cities request error", t);
                    listener.didRequest(new ArrayList<Option>(), new ApiError());
                }
            }
        });
        return getCalls;
    }
    //endregion

    //region callback interface
    public interface OnResultRequestListener {
        /**
         * The list is never null. The error is null on success and non-null on an HTTP error or a
         * non-cancel failure.
         */
        void didRequest(@NonNull List<Option> list, ApiError error);
    }
    //endregion
}
