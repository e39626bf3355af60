/*
 * Shows an info or error message for a fragment, from either a string resource id or ready text.
 */
package com.teldelor.demo.interfaces;

import android.support.v4.app.Fragment;

public interface ShowInfoInterface {
    void showInfo(Fragment fragment, InfoType type, int textId);
    void showInfo(Fragment fragment, InfoType type, String errorPhrase);

    enum InfoType { Info, Error }
}
