/*
 * Holds one city record, parses a JSON array of them with Gson, and orders cities by name and then
 * by region.
 */
package com.teldelor.demo.tools;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class City implements Comparable<City> {

    int id;
    String name;
    String region;

    /**
     * Gson fills id, name and region directly; this constructor only lets it create instances.
     */
    City() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }

    /**
     * Returns an empty list for null or empty input and for malformed JSON, whose error is only
     * printed.
     */
    public static List<City> listFromJson(String json) {
        List<City> result = new ArrayList<>();
        if (!TextUtils.isEmpty(json)) {
            Type type = new TypeToken<ArrayList<City>>() {
            }.getType();
            try {
                result = new Gson().fromJson(json, type);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public int compareTo(@NonNull City city) {
        // Two cities with the same name are ordered by region alone.
        if (name.equals(city.name))
            return region.compareTo(city.region);
        else
            return name.compareTo(city.name);
    }
}
