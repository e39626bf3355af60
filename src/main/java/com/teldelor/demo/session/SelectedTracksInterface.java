/*
 * Contract for handing an implementer a set of selected category IDs.
 */
package com.teldelor.demo.session;

import java.util.Set;

public interface SelectedTracksInterface {

    void setSelectedCategories(Set<Long> limitedCategories);
}
