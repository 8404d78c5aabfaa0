package com.jcabi.aspects.aj;

import com.jcabi.log.Logger;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Logging all possible exceptions.
 *
 */
@Aspect
public final class ExceptionsLogger {
    /**
     * Singleton instance.
     */
    public static ExceptionsLogger ajc$perSingletonInstance = null;

    /**
     * Problem that happened inside the static initializer of the class,
     * if any.
     */
    private static Throwable ajc$initFailureCause;

    static {
        // Any failure is kept instead of thrown, so the class still loads and aspectOf() can
        // report the cause later.
        try {
            ajc$postClinit();
        } catch (Throwable t) {
            ExceptionsLogger.ajc$initFailureCause = t;
        }
    }

    /**
     * Creates the singleton instance after class initialization.
     */
    private static void ajc$postClinit() {
        ExceptionsLogger.ajc$perSingletonInstance = new
                ExceptionsLogger();
    }

    /**
     * Singleton instance of this aspect.
     * @return Aspect
     */
    public static ExceptionsLogger aspectOf() {
        // The instance stays null only when creation in the static block failed; the stored cause
        // is attached to the exception.
        if (ExceptionsLogger.ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException(
                "com.jcabi.aspects.aj.ExceptionsLogger",
                ExceptionsLogger.ajc$initFailureCause
            );
        }
        return ExceptionsLogger.ajc$perSingletonInstance;
    }

    /**
     * Has an aspect instance.
     * @return If has aspect
     */
    public static boolean hasAspect() {
        return ExceptionsLogger.ajc$perSingletonInstance != null;
    }

    /**
     * Take care of all possible exceptions.
     * @param point Proceeding joint point
     * @return The value returned by the method we're wrapping
     * @throws Throwable In case of problem
     */
    @Around(
       "execution(* * (..))"
            + " && @annotation(com.jcabi.aspects.LogExceptions)"
    )
    public Object wrap(final ProceedingJoinPoint point) throws Throwable {
        try {
            return point.proceed();
        } catch (Throwable ex) {
            // Logs the exception at warn level, then rethrows the same object, so callers see the
            // original exception unchanged.
            Logger.warn(this, "%[exception]s", ex);
            throw ex;
        }
    }
}
