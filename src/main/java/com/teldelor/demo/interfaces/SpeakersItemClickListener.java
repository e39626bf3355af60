/*
 * Callback that hands the tapped speaker, a Person, to the listener.
 */
package com.teldelor.demo.interfaces;

import com.teldelor.demo.models.Person;

public interface SpeakersItemClickListener {
    void speakerItemClicked(Person item);
}
