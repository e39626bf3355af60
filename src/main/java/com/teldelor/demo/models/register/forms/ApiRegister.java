/*
 * Declares the Retrofit endpoints used by registration: an email check, one form template by
 * section or the full form list, title and category lists, a city list per country, and the
 * multipart registration submit. Each method returns a Call that has not yet run, and the caller
 * enqueues or executes it, as Form.Request does with getFormList.
 */
package com.teldelor.demo.models.register.forms;

import com.teldelor.demo.models.VisitorCategory;
import com.teldelor.demo.models.register.ResponseCheckEmail;
import com.teldelor.demo.tools.City;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

public interface ApiRegister {

    @GET("/profileappnew?check_email=true")
    Call<ResponseCheckEmail> checkEmail(@Query("email") String email);

    @GET("/regform")
    Call<FormTemplate> getForm(@Query("section_id") Integer section_id);

    @GET("/regform?all=true")
    Call<List<Form>> getFormList();

    @GET("/getTitles")
    Call<List<String>> getGender();

    @GET("/getCategories")
    Call<List<VisitorCategory>> getVisitorGategories();

    /**
     * Each map key becomes a multipart part name and each RequestBody becomes that part's content,
     * which matches the Map<String, RequestBody> that the field classes build in getMapParams.
     */
    @Multipart
    @POST("/registration")
    Call<ResponseBody> postRegister(@PartMap Map<String, RequestBody> params);

    @GET("/profileappnew?city_list=true")
    Call<List<City>> getCities(@Query("country") String country);
}
