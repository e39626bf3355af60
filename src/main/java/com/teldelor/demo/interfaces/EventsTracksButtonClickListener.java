/*
 * Callback for the events tracks button. It passes a list of Long values and the
 * SelectedTracksInterface instance.
 */
package com.teldelor.demo.interfaces;

import com.teldelor.demo.session.SelectedTracksInterface;

import java.util.ArrayList;

public interface EventsTracksButtonClickListener {
    void eventsTracksButtonClicked(ArrayList<Long> data, SelectedTracksInterface selectedTracks);
}
