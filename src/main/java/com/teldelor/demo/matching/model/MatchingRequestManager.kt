/*
 * Builds the business-matching filter form. It fetches options from the server, then assembles
 * each enabled filter section, some from local enums and some from the local database, a country
 * cache, the network or form templates. Each section is stored under the index of its position in
 * the form. A shared pending-work counter tracks the sections still being built, and it may only
 * fire once setup has finished. When the counter reaches zero, the sections are sorted by index
 * and passed to the listener. The companion object wraps the Retrofit calls so that each result
 * arrives as a single (result, error) callback.
 */
package com.teldelor.demo.matching.model

import android.util.Log

import com.teldelor.demo.R
import com.teldelor.demo.interfaces.db.OnFinishQueryListener
import com.teldelor.demo.models.Category
import com.teldelor.demo.models.Country
import com.teldelor.demo.models.PersonState
import com.teldelor.demo.models.User
import com.teldelor.demo.models.register.forms.FormField
import com.teldelor.demo.models.register.forms.FormFieldSelectable
import com.teldelor.demo.models.register.forms.FormFieldWrap
import com.teldelor.demo.models.register.forms.FormTemplate
import com.teldelor.demo.models.register.forms.Grid
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.request.ApiError
import com.teldelor.demo.tools.request.ApiRequest
import com.teldelor.demo.tools.request.ResponseListener
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * One instance drives one build of the form; mListener receives the finished section list through
 * formsReady.
 */
class MatchingRequestManager(var mListener: MatchingComposeListener) {

    /**
     * formsReady receives the sections in ascending insert-index order, with no gaps, even when a
     * section at a middle index was skipped.
     */
    interface MatchingComposeListener {
        fun formsReady(form: List<MatchingFilterContent>)
        fun showErrorMessage(error: ApiError)
    }
    /**
     * The Retrofit endpoint definitions; the change* endpoints take enable as an Int, which the
     * companion helpers map from a Boolean to 1 or 0.
     */
    interface ApiMatching {
        @GET("/getcountries")
        fun getCountries(): Call<List<Country>>

        @GET("/bm")
        fun storedParameters(): Call<StoredParameters>

        @GET("/bmOptions")
        fun options(): Call<MatchingOptions>

        /**
         * With the defaults onPage = 100000 and page = 1, one call asks for the whole list as a
         * single page.
         */
        @GET("/getBMList")
        fun getBMList(
            @Query("q") query: String = "",
            @Query("in_connect") io_connect: Boolean = false,
            @Query("in_appointment") in_appointment: Boolean = false,
            @Query("in_message") in_message: Boolean = false,
            @Query("in_notRelevant") in_notRelevant: Boolean = false,
            @Query("type_company") type_company: Boolean = true,
            @Query("type_tm") type_tm: Boolean = true,
            @Query("countries") countries: Boolean = false,
            @Query("onPage") onPage: Int = 100000,
            @Query("page") page: Int = 1,
        ): Call<BusinessMatching>

        @GET("/addBmRelevant")
        fun addBmRelevant(@Query("action") action: Boolean, @Query("accountId") accountId: Long): Call<String>

        @GET("/changeBMCategory")
        fun changeCategory(@Query("category_id" ) categoryId: Long, @Query("enable") enable: Int): Call<SuccessResponse>

        @GET("/changeBMPurpose")
        fun changePurpose(@Query("key" ) key: String, @Query("enable") enable: Int): Call<SuccessResponse>

        @GET("/changeBMCountry")
        fun changeCountry(@Query("country_id" ) countryId: Long, @Query("enable") enable: Int): Call<SuccessResponse>
    }

    /**
     * This stays false while composeListFromOptions is still adding sections, so the counter
     * passing through zero early (for example, purpose going 1 to 0) does not build a
     * half-finished form.
     */
    private var enableCheckCounter = false
    // the form is built once every pending part has finished
    private var processCounter = 0
        set(value) {
            field = value
            // The form is built on every transition to zero once checking is enabled, whether the
            // last decrement came from a synchronous section or from an async callback.
            if (enableCheckCounter && value == 0) {
                prepareForm()
            }
        }
    private var mUser: User? = null
    /**
     * This is keyed by insert index rather than a list, because async sections finish out of
     * order; a HashMap has no key order, so prepareForm sorts the keys.
     */
    private val mItems = HashMap<Int, MatchingFilterContent>()

    /**
     * Entry point: stores the user, which composeListFromOptions dereferences with !!, so it must
     * not be null when the options request succeeds.
     */
    fun composeList(user: User?) {
        mUser = user
        requestOptions(object : OnResultRequestListener<MatchingOptions> {
            override fun requestFinished(result: MatchingOptions?, error: ApiError?) {
                if (result != null) {
                    composeListFromOptions(result)
                } else {
                    // On failure the error is only logged, and formsReady is not called for this
                    // build.
                    showErrorMessage(error ?: throw NullPointerException())
                }
            }
        })
    }

    private fun composeListFromOptions(options: MatchingOptions) {
        // A disabled options object ends the build silently, with no callback to the listener.
        if (!options.isEnabled) return
        var insertIndex = 0

        if (options.purposeEnabled) {
            // The counter is incremented before each compose call because some compose methods
            // decrement synchronously, and the order keeps the count from going negative.
            processCounter += 1
            composePurposeList(insertIndex)
            insertIndex += 1
        }
        if (options.categoryEnabled) {
            processCounter += 1
            composeCategoryList(insertIndex)
            insertIndex += 1
        }
        if (options.countryEnabled) {
            processCounter += 1
            composeCountryList(insertIndex)
            insertIndex += 1
        }

        processCounter += 1
        composeInterActionsList(insertIndex)
        insertIndex += 1

        // The type filter is added only for users who are neither Exhibitor nor TeamMember; those
        // two states get the professional-information section instead.
        if (mUser!!.person?.personState != PersonState.Exhibitor &&
            mUser!!.person?.personState != PersonState.TeamMember) {
            processCounter += 1
            composeTypesList(insertIndex)
            insertIndex += 1
        }

        // This guard increment holds the counter above zero while checking is switched on.
        // Example: purpose (1→0), category pending (0→1), cached country (1→2→1), interactions
        // (1→2→1), types (1→2→1), guard (1→2). The decrement at the next branch leaves 1, and the
        // category callback later brings it to 0 and triggers prepareForm.
        processCounter += 1
        enableCheckCounter = true
        if (mUser!!.person?.personState != PersonState.Exhibitor &&
            mUser!!.person?.personState != PersonState.TeamMember) {
            // Here the guard is released straight away; prepareForm runs now if nothing async is
            // pending, or otherwise from the last callback.
            processCounter -= 1
            return
        }

        // For Exhibitor or TeamMember users, the guard is released by prepareFormSection when the
        // professional section is complete.
        val filterData = options.getFilterData()
        composeProfessionalInformation(insertIndex, filterData)
    }

    private fun composeTypesList(insertIndex: Int) {
        val types = ArrayList<FilterItemInterface>()
        for (i in FilterType.values()) {
            types.add(i)
        }
        mItems[insertIndex] = MatchingFilterContent(
            R.string.filter_type, types, "type", "",
            FormField.FieldType.CheckboxGroup
        )
        processCounter -= 1
    }

    private fun composePurposeList(insertIndex: Int) {
        val purpose = ArrayList<FilterItemInterface>()
        for (i in FilterPurposeOfVisit.values()) {
            purpose.add(i)
        }
        mItems[insertIndex] = MatchingFilterContent(
            R.string.filter_purpose_of_exhibit, purpose, "purpose", "",
            FormField.FieldType.Custom
        )
        processCounter -= 1
    }

    /**
     * The database query is asynchronous, and each child category becomes a checkbox keyed by its
     * id. When there are no children, no section is stored at this index, but the counter is still
     * decremented so the build can finish.
     */
    private fun composeCategoryList(index: Int) {
        AppDelegate.instance.dbHelper
            ?.getAllProductCategoriesList(0, object : OnFinishQueryListener<Category> {
                override fun onSuccessQuery(item: Category) {
                    val categories = ArrayList<FilterItemInterface>()
                    for (category in item.childs) {
                        val categoryItem = MatchingFilterContent(
                            category.title ?: "",
                            ArrayList(),
                            category.id.toString(),
                            "Categories",
                            FormField.FieldType.Checkbox
                        )
                        categories.add(categoryItem)
                    }
                    if (categories.size > 0) {
                        mItems[index] =
                            MatchingFilterContent(
                                R.string.filter_categories, categories, "categories", "",
                                FormField.FieldType.CheckboxGroup
                            )
                    }
                    processCounter -= 1
                }
            })
    }

    private fun composeCountryList(index: Int) {
        // Countries are copied from the cache; a non-empty cache builds the section synchronously
        // without a network call.
        val countries = ArrayList(AppDelegate.instance.countriesCache)
        if (countries.isNotEmpty()) {
            prepareCountries(index, countries)
            return
        }
        requestCountries(object : OnResultRequestListener<List<Country>> {
            override fun requestFinished(result: List<Country>?, error: ApiError?) {
                if (result != null) {
                    countries.clear()
                    countries.addAll(result)
                    prepareCountries(index, countries)
                } else {
                    showErrorMessage(error ?: throw NullPointerException())
                    // After a failed request the counter is still released, so the form is
                    // delivered without a country section.
                    processCounter -= 1
                }
            }
        })
    }

    /**
     * Both the cached path and the fetched path end here, and each country becomes an option keyed
     * by its code.
     */
    private fun prepareCountries(index: Int, countries: List<Country>) {
        val mappedCountries = ArrayList<FilterItemInterface>()
        for (country in countries) {
            val countryItem = MatchingFilterContent(
                country.name,
                ArrayList(),
                country.code,
                "Countries"
            )
            mappedCountries.add(countryItem)
        }
        mItems[index] = MatchingFilterContent(
            R.string.filter_countries, mappedCountries, "country", "",
            FormField.FieldType.Select
        )
        processCounter -= 1
    }

    private fun composeInterActionsList(index: Int) {
        val interLocutorType = ArrayList<FilterItemInterface>()
        for (i in FilterInteraction.values()) {
            interLocutorType.add(i)
        }
        mItems[index] =
            MatchingFilterContent(
                R.string.filter_interaction, interLocutorType, "interaction", "",
                FormField.FieldType.CheckboxGroup
            )
        processCounter -= 1
    }

    /**
     * This section is built from form templates. One template request is made per distinct
     * type_id, and matching fields are taken from each template by the filter's value.
     */
    private fun composeProfessionalInformation(
        index: Int,
        filterDataList: List<MatchingOptions.FilterData>
    ) {
        // first - get all ids
        val ids = HashSet<Int>()
        for (filterData in filterDataList) {
            ids.add(filterData.type_id)
        }
        // ids is empty only when filterDataList is empty, so an empty section is stored at once
        // and the guard is released.
        if (ids.isEmpty()) {
            prepareFormSection(index, filterDataList, HashMap())
            return
        }
        // then create dictionary
        val templatesDict = HashMap<Int, ArrayList<FormField>>()
        // This local counter shadows the property. It counts template responses only, so changing
        // it never triggers the form-building setter.
        var processCounter = 0
        for (id in ids) {
            val list = ArrayList<FormField>()
            templatesDict[id] = list
            FormTemplate.Request(
                id, object : ResponseListener<FormTemplate> {
                    override fun onResponse(response: FormTemplate?, error: ApiError?) {
                        // Every response counts, success or error, so one failed template leaves
                        // its field list empty instead of stalling the section.
                        processCounter += 1
                        if (response != null) {
                            list.addAll(ArrayList(response.fields))
                        } else if (error != null) {
                            showErrorMessage(error)
                        }
                        // The section is prepared exactly once, when the last of the ids.size
                        // responses arrives; for example, with 3 distinct ids it runs on the third
                        // response.
                        if (processCounter == ids.size) {
                            prepareFormSection(index, filterDataList, templatesDict)
                        }
                    }
                })
        }
    }

    private fun prepareFormSection(
        index: Int,
        filterSections: List<MatchingOptions.FilterData>,
        fieldsMap: HashMap<Int, ArrayList<FormField>>
    ) {
        val forms = ArrayList<FilterItemInterface>()
        for (field in filterSections) {
            val id = field.value
            // The lookup always hits when called from composeProfessionalInformation, because
            // templatesDict has an entry for every type_id in filterSections.
            val fields: ArrayList<FormField> = fieldsMap[field.type_id] ?: throw NullPointerException()
            this.fillSections(forms, id, fields)
        }
        mItems[index] =
            MatchingFilterContent(
                R.string.filter_professional_information, forms, "professional_info",
                "", FormField.FieldType.GridBlock
            )
        // This decrement releases the guard taken in composeListFromOptions for the
        // professional-information path.
        processCounter -= 1
    }

    /**
     * Searches depth-first, through Grid rows recursively, for the first field whose name equals
     * byKey. A selectable match is added as a filter item. Any match, selectable or not, returns
     * true to stop the search, and false means no field matched.
     */
    private fun fillSections(
        toForms: ArrayList<FilterItemInterface>,
        byKey: String,
        fields: List<FormField>
    ): Boolean {
        for (field in fields) {
            if (field is Grid) {
                for (row in field.rows) {
                    val subFields = row.getFields()
                    // A match inside a nested grid row stops the search of all outer levels too.
                    if (fillSections(toForms, byKey, subFields)) {
                        return true
                    }
                }
            } else {
                val fieldKey = (field as? FormFieldWrap)?.getName()
                if (byKey == fieldKey) {
                    if (field is FormFieldSelectable) {
                        val item = MatchingFilterContent(
                            field.getLabel(),
                            ArrayList(field.getOptions()),
                            byKey,
                            "",
                            field.getType()
                        )
                        toForms.add(item)
                    }
                    // A matching field that is not selectable still ends the search, so only the
                    // first field with that name is ever considered.
                    return true
                }
            }
        }
        return false
    }

    /**
     * Sorting the keys restores form order; for example, keys {3, 0, 4, 1} yield the sections at
     * 0, 1, 3, 4.
     */
    private fun prepareForm() {
        val sortedForm = ArrayList<MatchingFilterContent>()
        val keys = mItems.keys
        for (key in keys.sorted()) {
            sortedForm.add(mItems[key] ?: throw NullPointerException())
        }
        mListener.formsReady(sortedForm)
    }

    /**
     * Errors are only written to the log under TAG.
     */
    private fun showErrorMessage(error: ApiError) {
        Log.e(TAG, "error: $error")
    }

    /**
     * Body of the change* endpoints; success reflects the JSON key "success" and defaults to
     * false.
     */
    inner class SuccessResponse {
        @Expose @SerializedName("success")        var success: Boolean = false
    }

    companion object {
        private const val TAG = "MatchingRequestManager"

        /**
         * Enqueues the call asynchronously and maps every outcome to one requestFinished call. The
         * Call is returned so that callers can cancel it.
         */
        fun <T>makeRequest(call: Call<T>, listener: OnResultRequestListener<in T>): Call<T> {
            call.enqueue(object : Callback<T> {
                override fun onResponse(call: Call<T>, response: Response<T>) {
                    var body: T? = null
                    var error: ApiError? = null
                    if (response.isSuccessful) {
                        // A successful response with an empty body gives both result and error as
                        // null, so listeners cannot rely on exactly one of them being set.
                        body = response.body()
                    } else {
                        error = ApiError.parseError(response)
                        Log.e(TAG, "request error: ${error ?: throw NullPointerException()}")
                    }

                    listener.requestFinished(body, error)
                }

                override fun onFailure(call: Call<T>, t: Throwable) {
                    // A cancelled call is reported as ApiError.CancelledRequest, which lets
                    // callers tell cancellation apart from a network failure.
                    if (call.isCanceled) {
                        Log.e(TAG, "request was cancelled")
                        listener.requestFinished(null, ApiError.CancelledRequest)
                    } else {
                        Log.e(TAG, "request error", t)
                        // Any other transport failure becomes an ApiError with code -1003 and the
                        // exception message, or an empty string when there is none.
                        val apiError = ApiError(-1003, t.message ?: "")
                        listener.requestFinished(null, apiError)
                    }
                }
            })
            return call
        }

        fun requestCountries(listener: OnResultRequestListener<in List<Country>>): Call<List<Country>> {
            // Each helper creates the ApiMatching service from the shared ApiRequest.retrofit
            // instance and runs the call through makeRequest.
            return makeRequest(ApiRequest.retrofit.create(ApiMatching::class.java).getCountries(), listener)
        }

        fun requestStoredParams(listener: OnResultRequestListener<in StoredParameters>): Call<StoredParameters> {
            return makeRequest(ApiRequest.retrofit.create(ApiMatching::class.java).storedParameters(), listener)
        }

        fun requestOptions(listener: OnResultRequestListener<in MatchingOptions>): Call<MatchingOptions> {
            return makeRequest(ApiRequest.retrofit.create(ApiMatching::class.java).options(), listener)
        }

        fun changeCategory(categoryId: Long, enable: Boolean, listener: OnResultRequestListener<in SuccessResponse>): Call<SuccessResponse> {
            // true is sent as 1 and false as 0.
            return makeRequest(ApiRequest.retrofit.create(ApiMatching::class.java).changeCategory(categoryId, if (enable) 1 else 0), listener)
        }

        fun changePurpose(purpose: String, enable: Boolean, listener: OnResultRequestListener<in SuccessResponse>): Call<SuccessResponse> {
            return makeRequest(ApiRequest.retrofit.create(ApiMatching::class.java).changePurpose(purpose, if (enable) 1 else 0), listener)
        }

        fun changeCountry(countryId: Long, enable: Boolean, listener: OnResultRequestListener<in SuccessResponse>): Call<SuccessResponse> {
            return makeRequest(ApiRequest.retrofit.create(ApiMatching::class.java).changeCountry(countryId, if (enable) 1 else 0), listener)
        }
    }

    /**
     * This callback contract is shared by all requests in the companion; result is filled on
     * success and error on failure.
     */
    interface OnResultRequestListener<T> {
        fun requestFinished(result: T?, error: ApiError?)
    }
}
