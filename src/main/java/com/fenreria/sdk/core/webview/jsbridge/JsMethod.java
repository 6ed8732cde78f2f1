/*
 * Marks a method with a bridge name and a permission value, which defaults to 0xFF; both are
 * readable by reflection at runtime.
 */
package com.fenreria.sdk.core.webview.jsbridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface JsMethod {
    String name();
    long permission() default 0xFF;
}
