/*
 * Gson model for a visitor category. The JSON key "private" maps to _private because private is a
 * Java keyword.
 */
package com.teldelor.demo.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VisitorCategory {
	@SerializedName("id")
	@Expose
	public int id;
	@SerializedName("title")
	@Expose
	public String title;
	@SerializedName("code")
	@Expose
	public String code;
	@SerializedName("private")
	@Expose
	public Boolean _private;
}
