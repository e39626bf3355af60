// Stand-in for com.mindorks.placeholderview.annotations.swipe.SwipeCancelState (PlaceHolderView, not available here): the method called when a dragged card goes back out of the swipe zones or is let go short of them.
package com.mindorks.placeholderview.annotations.swipe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SwipeCancelState {}
