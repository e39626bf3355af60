/*
 * Navigation callbacks: one opens the menu, the other handles a tapped menu item.
 */
package com.teldelor.demo.interfaces;

import com.teldelor.demo.models.menu.ApplicationMenuItemBase;

public interface NavButtonListener {
    void openMenu();

    void navButtonClicked(ApplicationMenuItemBase item);
}
