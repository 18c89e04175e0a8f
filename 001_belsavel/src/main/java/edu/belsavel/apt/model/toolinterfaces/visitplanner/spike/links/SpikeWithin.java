/*
 * Base for links that tie two or more visits to a positive time interval in seconds. The
 * constructor validates the visit array and copies it, and getVisits hands out a fresh copy. The
 * held array therefore cannot be changed from outside after construction.
 */
package edu.belsavel.apt.model.toolinterfaces.visitplanner.spike.links;

import edu.belsavel.apt.model.toolinterfaces.visitplanner.spike.visits.SpikeVisit;

abstract public class SpikeWithin implements SpikeLink
{

//--Members-----------------------------------------------------------------

    private double fTimeIntervalSeconds = -1;
    /**
     * Private copy of the caller's array; after construction its length is at least 2 and no entry
     * is null.
     */
    private SpikeVisit[] fVisits = null;

//--Constructors------------------------------------------------------------

    public SpikeWithin(double aTimeIntervalSeconds, SpikeVisit[] someVisits)
        throws IllegalArgumentException
    {

     // Check the input parameters.

        if((aTimeIntervalSeconds <= 0) || (someVisits.length < 2))
          throw new IllegalArgumentException();

        // A null array has already failed with NullPointerException on the length test; here a
        // null element fails the same way. Duplicate visits are not rejected.
        for (int i = 0; i < someVisits.length; i++)
            if(someVisits[i] == null)
              throw new NullPointerException();

     // Assign parameters to members.

        fTimeIntervalSeconds = aTimeIntervalSeconds;

        fVisits = new SpikeVisit[someVisits.length];

        for (int i = 0; i < someVisits.length; i ++)
            fVisits[i] = someVisits[i];

    }

//--Methods-----------------------------------------------------------------

    final public boolean contains(SpikeVisit aVisit)
    {
        // Membership is by reference, so an equal but different visit object gives false.
        for (int i = 0; i < fVisits.length; i ++)
            if(fVisits[i] == aVisit)
              return true;
        return false;
    }

    final public double getTimeIntervalSeconds()
    {
        return fTimeIntervalSeconds;
    }

    final public SpikeVisit[] getVisits()
    {

        SpikeVisit[] visits = new SpikeVisit[fVisits.length];
        for (int i = 0; i < fVisits.length; i ++)
            visits[i] = fVisits[i];
        return visits;

    }

}
