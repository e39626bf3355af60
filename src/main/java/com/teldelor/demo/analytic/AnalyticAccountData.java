/*
 * Groups the analytic entries of one account for serialization, with the account id under
 * "account_id" and the entries under "data". Equality and hash depend on the account id alone.
 */
package com.teldelor.demo.analytic;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AnalyticAccountData {

    @SerializedName("account_id")
    @Expose
    private final long accountId;
    @SerializedName("data")
    @Expose
    public List<AnalyticSendInfo> list;

    public AnalyticAccountData(long accountId) {
        this.accountId = accountId;
        list = new ArrayList<AnalyticSendInfo>();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!AnalyticAccountData.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        final AnalyticAccountData other = (AnalyticAccountData) obj;
        return (this.accountId == other.accountId) ? true : false;
    }

    @Override
    public int hashCode() {
        // Truncates the id to an int; equal ids still give equal hashes, as equals requires.
        return (int) this.accountId;
    }
}
