package edu.belsavel.CoSI;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Constraint support: runs the {@link CosiConstraint} methods of an object and records which
 * {@link CosiBoolean}s each one reads, so that a change to one of them runs the constraint again.
 */
public final class Cosi {

    /** The constraint now running on this thread, to which the values it reads are tied. */
    private static final ThreadLocal<Runnable> sCurrent = new ThreadLocal<>();

    private Cosi() {
    }

    /**
     * Runs each constraint method that iClass declares, in priority order, on iObject.
     */
    public static void completeInitialization(Object iObject, Class<?> iClass) {
        List<Method> lConstraints = new ArrayList<>();
        for (Method lMethod : iClass.getDeclaredMethods()) {
            if (lMethod.isAnnotationPresent(CosiConstraint.class)) {
                lConstraints.add(lMethod);
            }
        }
        lConstraints.sort(Comparator.comparingInt(m -> m.getAnnotation(CosiConstraint.class).priority()));
        for (Method lMethod : lConstraints) {
            lMethod.setAccessible(true);
            new Runnable() {
                @Override
                public void run() {
                    Runnable lOuter = sCurrent.get();
                    sCurrent.set(this);
                    try {
                        lMethod.invoke(iObject);
                    } catch (IllegalAccessException | InvocationTargetException ex) {
                        throw new IllegalStateException("Constraint " + lMethod.getName() + " failed", ex);
                    } finally {
                        sCurrent.set(lOuter);
                    }
                }
            }.run();
        }
    }

    /** The constraint running on this thread, or null. */
    static Runnable currentConstraint() {
        return sCurrent.get();
    }
}
