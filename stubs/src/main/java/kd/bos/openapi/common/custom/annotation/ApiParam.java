/* Stand-in of the host platform's ApiParam annotation, not the real one. */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiParam {

    String value() default "";

    boolean required() default false;
}
