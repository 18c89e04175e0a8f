/*
 * Another SpikeWithin subtype with no added members; it differs from the group link only by its
 * type, and its constructor forwards to the same base validation.
 */
package edu.belsavel.apt.model.toolinterfaces.visitplanner.spike.links;

import edu.belsavel.apt.model.toolinterfaces.visitplanner.spike.visits.SpikeVisit;

public class SpikeSequentialWithin extends SpikeWithin
{

//--Constructors------------------------------------------------------------

    public SpikeSequentialWithin(double aTimeIntervalSeconds, SpikeVisit[] someVisits)
        throws IllegalArgumentException
    {
        super(aTimeIntervalSeconds, someVisits);
    }

}
