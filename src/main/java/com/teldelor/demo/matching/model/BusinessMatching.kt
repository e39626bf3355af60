/*
 * Holds the matching response Gson fills: the countries, a total, the list of entries and the
 * proposals. Unlike BMObject, it is not Parcelable.
 */
package com.teldelor.demo.matching.model

import com.teldelor.demo.models.Country
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class BusinessMatching(

    @Expose
    @SerializedName("countries")
    val countries: ArrayList<Country>? = null,

    @Expose
    @SerializedName("total")
    val total: Int? = 0,

    @Expose
    @SerializedName("list")
    val list: ArrayList<BMObject>? = null,

    @Expose
    @SerializedName("proposals")
    val proposals: ArrayList<BMObject>? = null
)
