/*
 * A SpikeWithin subtype with no state or behaviour of its own; its interval and visits go straight
 * to the base constructor and its checks.
 */
package edu.belsavel.apt.model.toolinterfaces.visitplanner.spike.links;

import edu.belsavel.apt.model.toolinterfaces.visitplanner.spike.visits.SpikeVisit;

public class SpikeGroupWithin extends SpikeWithin
{

//--Constructors------------------------------------------------------------

    public SpikeGroupWithin(double aTimeIntervalSeconds, SpikeVisit[] someVisits)
        throws IllegalArgumentException
    {
        super(aTimeIntervalSeconds, someVisits);
    }

}
