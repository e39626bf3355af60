/*
 * Collects a visitor's registration form input, checks that all contact fields are filled, and
 * flattens the input into an ordered list of key/value pairs. Contact strings and birth date parts
 * come first, followed by entries for each section with a selection. Helpers turn the
 * single-choice codes and area list into coded strings.
 */
package com.teldelor.demo.models.register;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RegisterVisitor {

    public String firstName;
    public String lastName;
    public String company;
    public String sex;
    public String website;
    public String country;
    public String city;
    public String postcode;
    public String tel;
    public String jobTitle;
    public String address;
    public String email;
    public String password;
    public int birth_day;
    public int birth_month;
    public int birth_year;
    /**
     * Sections shown to the visitor; serialize turns their selectedSet ids into visitor_info
     * entries.
     */
    public List<RegisterSection> sections = new ArrayList<>();
    public int orgType;
    /**
     * The list is final, so callers add and remove area ids instead of replacing it.
     */
    public final List<Integer> areaSpecs = new LinkedList<>();
    public int jobFunc;
    public int purchRole;
    public int eventFindOut;
    public String orgTypeOther;
    public String areaSpecOther;
    public String jobFuncOther;
    public String purchRoleOther;
    public String eventFindOutOther;

    /**
     * Zero means no choice for each code; the info helpers return null for it.
     */
    public RegisterVisitor() {
        orgType = 0;
        jobFunc = 0;
        purchRole = 0;
        eventFindOut = 0;
    }

    private String getOrgTypeInfo() {
        // orgType 3 gives org_type_3; zero or negative gives null.
        return (orgType > 0) ? "org_type_" + Integer.valueOf(orgType) : null;
    }

    private String getAreaSpecInfo() {
        if (areaSpecs.size() > 0) {
            List<String> strings = new ArrayList<>();
            for (Integer areaSpec : areaSpecs) {
                strings.add("area_spec_" + areaSpec);
            }
            // For areaSpecs 2 then 5 this gives [area_spec_2,area_spec_5], keeping list order; an
            // empty list gives null.
            return "[" + TextUtils.join(",", strings) + "]";
        } else {
            return null;
        }
    }

    private String getJobFuncInfo() {
        return (jobFunc > 0) ? "prim_job_func_" + Integer.valueOf(jobFunc) : null;
    }

    private String getPurchRoleInfo() {
        return (purchRole > 0) ? "purch_role_" + Integer.valueOf(purchRole) : null;
    }

    private String getFindOutInfo() {
        return (eventFindOut > 0) ? "event_find_out_" + Integer.valueOf(eventFindOut) : null;
    }

    /**
     * Needs each contact string and password to be non-null and non-empty; the birth date and
     * section choices are not checked.
     */
    public boolean checkContactsFilled() {
        return (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(company) &&
                !TextUtils.isEmpty(sex) && !TextUtils.isEmpty(website) && !TextUtils.isEmpty(country) &&
                !TextUtils.isEmpty(city) && !TextUtils.isEmpty(postcode) && !TextUtils.isEmpty(tel) &&
                !TextUtils.isEmpty(jobTitle) &&!TextUtils.isEmpty(address) && !TextUtils.isEmpty(email) &&
                !TextUtils.isEmpty(password));
    }

    public List<Pair<String, String>> serialize() {
        List<Pair<String, String>> data = new LinkedList<Pair<String, String>>();
        // String fields are added as they are, null included, in this fixed order.
        data.add(new Pair<String, String>("name", firstName));

        data.add(new Pair<String, String>("surname", lastName));
        data.add(new Pair<String, String>("company", company));
        data.add(new Pair<String, String>("gender", sex));
        data.add(new Pair<String, String>("website", website));
        data.add(new Pair<String, String>("country", country));
        data.add(new Pair<String, String>("city", city));
        data.add(new Pair<String, String>("postcode", postcode));
        data.add(new Pair<String, String>("tel", tel));
        data.add(new Pair<String, String>("jobTitle", jobTitle));
        data.add(new Pair<String, String>("address", address));
        data.add(new Pair<String, String>("email", email));
        data.add(new Pair<String, String>("pass", password));
        // Birth parts go out as decimal text, "0" when never set.
        data.add(new Pair<String, String>("bith_day", Integer.toString(birth_day)));
        data.add(new Pair<String, String>("bith_month", Integer.toString(birth_month)));
        data.add(new Pair<String, String>("bith_year", Integer.toString(birth_year)));

        for (RegisterSection section : sections) {
            switch (section.type) {
                // Radio sends one value under visitor_info[sectionId], the first id in the set's
                // iteration order; an empty set sends nothing.
                case Radio:
                    if(!section.selectedSet.isEmpty()) {
                        Long [] selected = section.selectedSet.toArray(new Long[section.selectedSet.size()]);
                        data.add(new Pair<String, String>("visitor_info[" + section.getId() + "]", selected[0].toString()));
                    }
                    break;
                // CheckBox repeats the visitor_info[sectionId][] key once per id, so ids 4 and 9
                // give two pairs.
                case CheckBox:
                    if(!section.selectedSet.isEmpty()) {
                        for (Long selected : section.selectedSet)
                            data.add(new Pair<String, String>("visitor_info[" + section.getId() + "][]", selected.toString()));
                    }
                    break;
                // Unknown sections add nothing.
                default:
                    break;
            }
        }

        return data;
    }
}
