/*
 * Supplies one pointing's Ra, Dec, V2, V3 and V3Pa angles and its aperture name, all through
 * getters.
 */
package edu.belsavel.msa.model;

import edu.belsavel.util.angle.Angle;

public interface MsaPointingAndOrient {

    public Angle getRa();
    public Angle getDec();
    public Angle getV2();
    public Angle getV3();
    public Angle getV3Pa();

    public String getApertureName();
}
