/*
 * XYOffset holds an x/y offset pair whose stored values are treated as arcseconds. The unit-taking
 * constructor, set overload and getters convert through Coordinates with ARCSEC on the stored
 * side, while the plain getters and set use the stored numbers as they are. add and subtract
 * always return a new XYOffset and leave both operands unchanged. translate and set change this
 * object in place. equals and hashCode compare both components exactly.
 */
package edu.belsavel.apt.model;

import edu.belsavel.apt.model.toolinterfaces.XYOffsetObjectModel;

import java.io.Serializable;

import jsky.science.Coordinates;

public class XYOffset implements Serializable, XYOffsetObjectModel  {


    public static final int NUM_DECIMAL = 2;
    
    ////////////////////////////////////////////////////
    //Instance variables

    private double fX;
    /**
     * Both components are in arcseconds, because getX(String) and getY(String) convert from
     * ARCSEC.
     */
    private double fY;
    ////////////////////////////////////////////////////
    //Constructors and initialization

    public XYOffset() {
        this(0, 0);
    }
    
    public XYOffset(XYOffset aOffset) {
        this(aOffset.getX(), aOffset.getY());
    }

    public XYOffset(double x, double y) {
        set(x,y);
    }
    
    /**
     * Each component is converted from fromUnits to arcseconds before it is stored, so later plain
     * getX and getY calls return arcseconds.
     */
    public XYOffset(double x, double y, String fromUnits) {
        set(Coordinates.convert(x, fromUnits, Coordinates.ARCSEC), Coordinates.convert(y, fromUnits, Coordinates.ARCSEC));
    }


    ////////////////////////////////////////////////////
    //XYOffsetObjectModel interface

    public double getX() {
        return this.fX;
    }
    
    public double getY() {
        return this.fY;
    }
    
    public double getX(String aUnits) {
        return Coordinates.convert(fX, Coordinates.ARCSEC, aUnits);
    }

    public double getY(String aUnits) {
        return Coordinates.convert(fY, Coordinates.ARCSEC, aUnits);
    }

    public void set(double x, double y) {
        this.fX = x;
        this.fY = y;
    }

    public void set(double x, double y, String aUnits) {
        this.fX = Coordinates.convert(x, aUnits, Coordinates.ARCSEC);
        this.fY = Coordinates.convert(y, aUnits, Coordinates.ARCSEC);
    }
    
    /**
     * Unlike add, this changes this object rather than returning a new one.
     */
    public void translate(double deltaX, double deltaY) {
        set(this.fX + deltaX, this.fY + deltaY);
    }
    
    /**
     * Components are added pairwise, so (1, 2) plus (3, -1) gives a new offset (4, 1).
     */
    public XYOffset add(XYOffset operand) {
        return new XYOffset(getX() + operand.getX(), getY() + operand.getY());
    }
    
    /**
     * The operand only needs getX and getY, but the result is always an XYOffset.
     */
    public XYOffsetObjectModel add(XYOffsetObjectModel operand) {
        return new XYOffset(this.getX() + operand.getX(), this.getY() + operand.getY());
    }
    
    public XYOffset subtract(XYOffset operand) {
        return new XYOffset(getX() - operand.getX(), getY() - operand.getY());
    }
    
    public XYOffsetObjectModel subtract(XYOffsetObjectModel operand) {
        return new XYOffset(this.getX()-operand.getX(), this.getY() - operand.getY());
    }
    
    public boolean equals(Object obj) {
        if (obj instanceof XYOffset) {
            XYOffset offset = (XYOffset)obj;
            // The comparison is exact. Results of arithmetic that differ in the last bit, such as
            // 0.1 + 0.2 against 0.3, are unequal. A NaN component never equals anything, not even
            // itself.
            return getX() == offset.getX() && getY() == offset.getY();
        } else {
            return false;
        }
    }
    
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, which equals counts as the same value.
        return 31 * Double.hashCode(getX() + 0.0) + Double.hashCode(getY() + 0.0);
    }
    
    public String toString() {
        // Prints the raw arcsecond values without unit conversion or rounding.
        return "X=" + this.getX()  + "," + "Y=" + this.getY();
    }
    
}
