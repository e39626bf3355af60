// Stand-in for com.mindorks.placeholderview.annotations.swipe.SwipeOut (PlaceHolderView, not available here): the method called when the card is swiped out (to the left, rejected).
package com.mindorks.placeholderview.annotations.swipe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SwipeOut {}
