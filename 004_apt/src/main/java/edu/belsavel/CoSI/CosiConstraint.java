package edu.belsavel.CoSI;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a no-argument method as a constraint: {@link Cosi#completeInitialization} runs it, and it
 * runs again whenever a {@link CosiBoolean} that it read changes. Lower priorities run first.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CosiConstraint {
    int priority() default 0;
}
