package edu.belsavel.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * An object that tells its listeners of changes to its properties; the events come from this
 * object.
 */
public class PropertyChangeDispatcher {

    private final PropertyChangeSupport fSupport = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener iListener) {
        fSupport.addPropertyChangeListener(iListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener iListener) {
        fSupport.removePropertyChangeListener(iListener);
    }

    public void addPropertyChangeListener(String iProperty, PropertyChangeListener iListener) {
        fSupport.addPropertyChangeListener(iProperty, iListener);
    }

    public void removePropertyChangeListener(String iProperty, PropertyChangeListener iListener) {
        fSupport.removePropertyChangeListener(iProperty, iListener);
    }

    /**
     * Tells the listeners of the property (and those of all properties); nothing is sent when both
     * values are equal and not null.
     */
    public void firePropertyChange(String iProperty, Object iOldValue, Object iNewValue) {
        fSupport.firePropertyChange(iProperty, iOldValue, iNewValue);
    }
}
