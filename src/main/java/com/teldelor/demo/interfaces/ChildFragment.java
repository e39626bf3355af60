/*
 * Lets a fragment be handed the SlidingFragment it is linked to.
 */
package com.teldelor.demo.interfaces;

import com.teldelor.demo.sliding.SlidingFragment;

public interface ChildFragment {

    void setChildLinkFragment(SlidingFragment instance);

}
