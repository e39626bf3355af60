// Stand-in for com.mindorks.placeholderview.annotations.View (PlaceHolderView, not available here): a field SwipePlaceHolderView binds to the view with this id in the card's layout.
package com.mindorks.placeholderview.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface View {
    int value();
}
