/*
 * Country entry pairing an ISO code, serialized as "id", with an English display name. Both static
 * builders walk every two-letter ISO country code from Locale, name each in English and return a
 * list sorted alphabetically by name.
 */
package com.teldelor.demo.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Country implements Comparable<Country> {

    @Expose
    @SerializedName("id")
    public String code;

    @Expose
    @SerializedName("name")
    public String name;

    private final static String TAG = "Country";

    public static List<Country> getCountries(){
        List<Country> countries = new ArrayList<>();
        Locale locale = Locale.ENGLISH;
        String[] countryCodes = locale.getISOCountries();
        for (String countryCode : countryCodes) {
            Locale obj = new Locale("", countryCode);
            countries.add(new Country(countryCode, obj.getDisplayCountry(locale)));
        }
        // Sorting uses compareTo, so the order is by English name, and a null name would sort
        // after every non-null one.
        Collections.sort(countries);

        return countries;
    }

    public static List<String> getCountryNames(){
        List<String> countries = new ArrayList<>();
        Locale locale = Locale.ENGLISH;
        String[] countryCodes = locale.getISOCountries();
        for (String countryCode : countryCodes) {
            Locale obj = new Locale("", countryCode);
            countries.add(obj.getDisplayCountry(locale));
        }
        // Natural String order, which matches the name order that getCountries produces.
        Collections.sort(countries);

        return countries;
    }

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public int compareTo(Country country) {
        // A null argument ranks this object after it; when both names are null the two compare
        // equal.
        if (country != null) {
            if (this.name != null)
                return country.name != null ? this.name.compareTo(country.name) : -1;
            else if (country.name != null)
                return 1;
            return 0;
        }
        return 1;
    }
}
