package edu.belsavel.utilities.jdombinding;

import org.jdom2.Element;

/**
 * An object that is written to and read from an XML element.
 */
public interface JdomBinding {

    /** A new element holding this object's values. */
    Element getDomElement();

    /** Takes this object's values from iElement. */
    void initializeFromDom(Element iElement);
}
