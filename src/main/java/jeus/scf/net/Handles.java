/*
 * Marks a method as the receiver of one message class; registerMessageHandler reads it at runtime.
 */
package jeus.scf.net;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Handles {
    Class<?> type();
    boolean allowLoopback() default true;
}
