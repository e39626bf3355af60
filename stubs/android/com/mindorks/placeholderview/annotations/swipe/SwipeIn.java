// Stand-in for com.mindorks.placeholderview.annotations.swipe.SwipeIn (PlaceHolderView, not available here): the method called when the card is swiped in (to the right, accepted).
package com.mindorks.placeholderview.annotations.swipe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SwipeIn {}
