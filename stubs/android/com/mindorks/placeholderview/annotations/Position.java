// Stand-in for com.mindorks.placeholderview.annotations.Position (PlaceHolderView, not available here): the int field SwipePlaceHolderView sets to the card's index when it is added.
package com.mindorks.placeholderview.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Position {}
