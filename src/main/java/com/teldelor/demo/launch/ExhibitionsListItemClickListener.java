/*
 * Single-method callback that hands the clicked Event to whoever implements it.
 */
package com.teldelor.demo.launch;

import com.teldelor.demo.models.Event;

public interface ExhibitionsListItemClickListener {
    void exhibitionsListItemClicked(Event event);
}
