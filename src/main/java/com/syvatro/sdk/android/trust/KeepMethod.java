/*
 * Marker annotation for methods. With SOURCE retention the compiler discards it, so it is absent
 * from class files.
 */
package com.syvatro.sdk.android.trust;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({
    ElementType.METHOD
})
public @interface KeepMethod {
}
