package edu.belsavel.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom2.Element;

/**
 * Walks a JDOM element by a path of steps. A step is a child element name, "@name" for an
 * attribute (last step only), "@name=value" for the first child whose attribute has that value,
 * or "" for the element itself.
 */
public final class XmlPath {

    private XmlPath() {
    }

    /**
     * The text of the element, or the attribute's value, at the end of the path; null when any
     * step is missing.
     */
    public static String get(Element iElement, String... iPath) {
        Element lElement = iElement;
        for (int i = 0; i < iPath.length && lElement != null; i++) {
            String lStep = iPath[i];
            if (lStep.startsWith("@") && !lStep.contains("=") && i == iPath.length - 1) {
                return lElement.getAttributeValue(lStep.substring(1));
            }
            lElement = step(lElement, lStep);
        }
        return lElement == null ? null : lElement.getText();
    }

    /**
     * Every element matching the last step under the element the other steps lead to; empty when
     * there is none.
     */
    public static List<Element> getAll(Element iElement, String... iPath) {
        Element lElement = iElement;
        for (int i = 0; i < iPath.length - 1 && lElement != null; i++) {
            lElement = step(lElement, iPath[i]);
        }
        if (lElement == null) {
            return Collections.emptyList();
        }
        return new ArrayList<>(lElement.getChildren(iPath[iPath.length - 1]));
    }

    /**
     * The value at the path as an int; a missing or non-numeric value throws NumberFormatException.
     */
    public static int getInt(Element iElement, String... iPath) {
        String lValue = get(iElement, iPath);
        return Integer.parseInt(lValue == null ? null : lValue.trim());
    }

    private static Element step(Element iElement, String iStep) {
        if (iStep.isEmpty()) {
            return iElement;
        }
        if (iStep.startsWith("@")) {
            String[] lSelector = iStep.substring(1).split("=", 2);
            for (Element lChild : iElement.getChildren()) {
                if (lSelector.length == 2 && lSelector[1].equals(lChild.getAttributeValue(lSelector[0]))) {
                    return lChild;
                }
            }
            return null;
        }
        return iElement.getChild(iStep);
    }
}
