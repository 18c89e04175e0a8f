package edu.belsavel.utilities.jdombinding;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;

/**
 * Makes bound objects from XML elements by the element's name, for the classes registered under
 * that name.
 */
public final class JdomBindingFactory {

    private static final Map<String, Class<? extends JdomBinding>> sBindings = new HashMap<>();

    private JdomBindingFactory() {
    }

    /** Registers iClass (a JdomBinding with a no-argument constructor) for elements named iTag. */
    public static synchronized void addJdomBinding(String iTag, Class<? extends JdomBinding> iClass) {
        sBindings.put(iTag, iClass);
    }

    /** A new object of the class registered for iElement's name, read from iElement. */
    public static synchronized JdomBinding createJdomBinding(Element iElement) throws ReflectiveOperationException {
        Class<? extends JdomBinding> lClass = sBindings.get(iElement.getName());
        if (lClass == null) {
            throw new ClassNotFoundException("No JDOM binding for " + iElement.getName());
        }
        JdomBinding lBinding = lClass.getDeclaredConstructor().newInstance();
        lBinding.initializeFromDom(iElement);
        return lBinding;
    }
}
