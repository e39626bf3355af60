// Stand-in for com.mindorks.placeholderview.annotations.swipe.SwipeInState (PlaceHolderView, not available here): the method called when a drag moves the card into the swipe-in zone.
package com.mindorks.placeholderview.annotations.swipe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SwipeInState {}
