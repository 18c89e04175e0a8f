/*
 * Holds an angle as its degree value and converts it to radians only when read, through
 * Math.toRadians.
 */
package edu.belsavel.util.angle;

import java.io.Serializable;

/**
 * An angle, made from degrees and read in radians.
 */
public final class Angle implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept in degrees, so 180 reads back as pi.
     */
    private final double fDegrees;

    private Angle(double iDegrees) {
        fDegrees = iDegrees;
    }

    public static Angle degrees(double iDegrees) {
        return new Angle(iDegrees);
    }

    public double inRadians() {
        return Math.toRadians(fDegrees);
    }
}
