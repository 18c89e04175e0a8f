/*
 * Represents the principal investigator: an Investigator with its own icon, the type name
 * "Principal Investigator", the investigator type "PI" and the root element PrincipalInvestigator.
 * Loading and writing of the investigator fields are left to Investigator.
 */
package edu.belsavel.apt.model;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jdom.Element;

/**
 * This class represents the principal investigator within a proposal.  In
 * this case, it is largely trivial.
 */
public class PrincipalInvestigator extends Investigator
{
    /**
     * Stays null if the icon resource fails to load, because the exception is ignored.
     */
    protected static ImageIcon sIcon = null;
    static
    {
        try
        {
            sIcon = new ImageIcon(PrincipalInvestigator.class.getResource("/resources/images/PIIcon.gif"));
        }
        catch(Exception e)
        {}
    }
    public PrincipalInvestigator()
    {
    }
    public PrincipalInvestigator(Element element)
    {
        super.initializeFromDom(element);
    }
    public Icon getIcon()
    {
        return (sIcon);
    }
    public String getTypeName()
    {
        return ("Principal Investigator");
    }
    protected String getInvestigatorType()
    {
        return ("PI");
    }
    public Element getDomElement()
    {
        Element element = new Element("PrincipalInvestigator");
        initializeDomElement(element);
        return (element);
    }


}
