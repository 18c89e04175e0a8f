package edu.belsavel.apt.model.toolinterfaces.visitplanner.spike.links;

/**
 * A scheduling link between Spike visits.
 */
public interface SpikeLink {
}
