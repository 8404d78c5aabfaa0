package com.jcabi.aspects;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mark a method as loggable.
 *
 */
@Documented
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR })
@Retention(RetentionPolicy.RUNTIME)
public @interface Loggable {
    /**
     * Logging levels.
     */
    int TRACE = 0;

    /**
     * Logging levels.
     */
    int INFO = 1;

    /**
     * Logging levels.
     */
    int DEBUG = 2;

    /**
     * Logging levels.
     */
    int WARN = 3;

    /**
     * Logging levels.
     */
    int ERROR = 4;

    /**
     * Logging level, default is {@link #INFO}.
     *
     */
    int value() default INFO;
}
