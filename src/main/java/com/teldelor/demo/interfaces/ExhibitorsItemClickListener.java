/*
 * Callback for a tapped exhibitor, passing the Person and the activity transition options.
 */
package com.teldelor.demo.interfaces;

import android.support.v4.app.ActivityOptionsCompat;

import com.teldelor.demo.models.Person;

public interface ExhibitorsItemClickListener {
    void exhibitorsItemClicked(Person item, ActivityOptionsCompat options);
}
