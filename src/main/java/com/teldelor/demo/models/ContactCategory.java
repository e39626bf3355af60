/*
 * Name plus a long id or an int code, with Gson conversion; toString emits the JSON that
 * contactCategoryFromJson parses.
 */
package com.teldelor.demo.models;

import com.google.gson.Gson;

public class ContactCategory {
    public String name;

    public long id;

    public int codeId;

    /**
     * An int literal picks this overload, so new ContactCategory(5, "x") sets codeId and leaves id
     * at 0.
     */
    public ContactCategory(int codeId, String name) {
        this.codeId = codeId;
        this.name = name;
    }

    public ContactCategory(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public static ContactCategory contactCategoryFromJson(String json) {
        return new Gson().fromJson(json, ContactCategory.class);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
