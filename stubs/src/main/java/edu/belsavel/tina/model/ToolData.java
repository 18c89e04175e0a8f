package edu.belsavel.tina.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom2.Element;

/**
 * Stand-in for the tools' data in a document of the desktop proposal editor (not available here):
 * string attributes and named child ToolData, saved with the document.
 */
public class ToolData {

    private final Map<String, String> fAttributes = new LinkedHashMap<>();
    private final Map<String, ToolData> fChildren = new LinkedHashMap<>();

    public void clear() {
        fAttributes.clear();
        fChildren.clear();
    }

    /** Sets the attribute; a null value removes it. */
    public void putAttribute(String iName, String iValue) {
        if (iValue == null) {
            fAttributes.remove(iName);
        } else {
            fAttributes.put(iName, iValue);
        }
    }

    public String getAttribute(String iName, String iDefault) {
        return fAttributes.getOrDefault(iName, iDefault);
    }

    public ToolData getChild(String iName) {
        return fChildren.get(iName);
    }

    public void addChild(String iName, ToolData iChild) {
        fChildren.put(iName, iChild);
    }

    Element getDomElement(String iName) {
        Element lElement = new Element("ToolData").setAttribute("name", iName);
        for (Map.Entry<String, String> lAttribute : fAttributes.entrySet()) {
            lElement.addContent(new Element("Attribute").setAttribute("name", lAttribute.getKey()).setText(lAttribute.getValue()));
        }
        for (Map.Entry<String, ToolData> lChild : fChildren.entrySet()) {
            lElement.addContent(lChild.getValue().getDomElement(lChild.getKey()));
        }
        return lElement;
    }
}
