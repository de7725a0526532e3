// Stand-in for the uni-app / Weex runtime's annotation, which no registry serves. It is kept at run
// time, since the runtime finds the methods that a script may call by it.
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * Defaults to false in this stub, unlike Weex, where it defaults to true.
     */
    boolean uiThread() default false;
}
