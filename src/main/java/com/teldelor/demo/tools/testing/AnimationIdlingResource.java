/*
 * Espresso idling resource that hooks the end of a view's current animation and then signals idle
 * through the callback Espresso registers. isIdleNow always reports idle, so the callback is the
 * only signal tied to the animation. A view with no animation installs no listener.
 */
package com.teldelor.demo.tools.testing;

import android.support.test.espresso.IdlingResource;
import android.view.View;
import android.view.animation.Animation;

public class AnimationIdlingResource implements IdlingResource {

    private ResourceCallback callback;

    public AnimationIdlingResource(View view) {
        if(view.getAnimation() == null) {
            // no callback can be registered before construction
            if(callback != null)
                callback.onTransitionToIdle();
            return;
        }
        // setAnimationListener replaces any listener already set on this animation.
        view.getAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Requires registerIdleTransitionCallback to have been called before the animation
                // ends.
                callback.onTransitionToIdle();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public String getName() {
        return AnimationIdlingResource.class.getName();
    }

    @Override
    public boolean isIdleNow() {
        return true;
    }

    @Override
    public void registerIdleTransitionCallback(ResourceCallback resourceCallback) {
        this.callback = resourceCallback;
    }
}
