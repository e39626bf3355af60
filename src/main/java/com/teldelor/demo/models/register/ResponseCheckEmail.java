/*
 * Holds the email_exists flag from a JSON response; as a Boolean it stays null when the key is
 * missing.
 */
package com.teldelor.demo.models.register;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseCheckEmail {
    @SerializedName("email_exists")
    @Expose
    public Boolean emailExists;
}
