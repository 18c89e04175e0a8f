package edu.belsavel.utilities.jdombinding;

import java.util.HashMap;
import java.util.Map;

/**
 * The classes that read the XML elements of each name, registered by the tools for the editor
 * that loads their data.
 */
public final class JdomBindingFactory {

    private static final Map<String, Class<? extends JdomBinding>> sBindings = new HashMap<>();

    private JdomBindingFactory() {
    }

    /** Registers iClass (a JdomBinding with a no-argument constructor) for elements named iTag. */
    public static synchronized void addJdomBinding(String iTag, Class<? extends JdomBinding> iClass) {
        sBindings.put(iTag, iClass);
    }
}
