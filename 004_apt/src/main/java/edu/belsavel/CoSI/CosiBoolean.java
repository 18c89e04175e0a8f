package edu.belsavel.CoSI;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A boolean value that constraints can depend on: reading it inside a constraint ties the
 * constraint to it, and changing it runs those constraints again.
 */
public class CosiBoolean {

    private boolean fValue;

    private final Set<Runnable> fDependents = new LinkedHashSet<>();

    public CosiBoolean(boolean iValue) {
        fValue = iValue;
    }

    public static CosiBoolean make(boolean iValue) {
        return new CosiBoolean(iValue);
    }

    /** The value; inside a constraint, also ties that constraint to this value. */
    public synchronized boolean get() {
        Runnable lConstraint = Cosi.currentConstraint();
        if (lConstraint != null) {
            fDependents.add(lConstraint);
        }
        return fValue;
    }

    /** The value, without tying a running constraint to it. */
    public synchronized boolean getWithoutDependencies() {
        return fValue;
    }

    /** Sets the value; a change runs the constraints that read it. */
    public void set(boolean iValue) {
        Runnable[] lDependents;
        synchronized (this) {
            if (fValue == iValue) {
                return;
            }
            fValue = iValue;
            lDependents = fDependents.toArray(new Runnable[0]);
        }
        for (Runnable lConstraint : lDependents) {
            lConstraint.run();
        }
    }
}
