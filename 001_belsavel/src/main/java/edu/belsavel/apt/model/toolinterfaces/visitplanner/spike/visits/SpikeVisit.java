package edu.belsavel.apt.model.toolinterfaces.visitplanner.spike.visits;

/**
 * A visit as the Spike scheduler sees it.
 */
public interface SpikeVisit {
}
