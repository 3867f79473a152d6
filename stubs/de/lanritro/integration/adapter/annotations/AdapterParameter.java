/*
 * Stand-in for the X4 integration server's adapter API: the server is the host of these
 * adapters and is not part of this project; this file holds only what the adapters use.
 */
package de.lanritro.integration.adapter.annotations;

import de.lanritro.integration.adapter.core.AdapterParameterDataType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AdapterParameter {
    AdapterParameterDataType dataType();

    String displayName();

    String description();

    boolean optional();

    String defaultValue() default "";
}
