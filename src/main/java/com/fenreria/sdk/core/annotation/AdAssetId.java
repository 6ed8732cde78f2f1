/*
 * Marks a field or type with an integer id that stays readable at runtime through reflection.
 */
package com.fenreria.sdk.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( {ElementType.FIELD, ElementType.TYPE} )
@Retention(RetentionPolicy.RUNTIME)
public @interface AdAssetId {
    int id();
}
