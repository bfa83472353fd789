/* Stand-in of the host platform's ApiMapping annotation, not the real one. */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiMapping {

    String value();
}
