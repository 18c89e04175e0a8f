/*
 * Models a pattern specification as a document element whose properties are, in order, a read-only
 * number field, the properties of each PatternData in fPatterns, and a comments field. The
 * constructor builds these fields and calls setupProperties, which joins the three groups and
 * records each field in fXmlNameMap under a cleaned-up version of its name. That map drives XML in
 * both directions: initializeFromDom sets each field from the child element with the same name,
 * and initializeDomElement writes one child for each mapped field whose value is non-null. The map
 * reflects fPatterns only as it was at the last setupProperties call.
 */
package edu.belsavel.apt.model;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.BigString;
import edu.belsavel.tina.model.DefaultTinaField;
import edu.belsavel.tina.model.TinaCSHelp;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.ArrayUtils;
import edu.belsavel.util.HelpSets;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.jdom.Element;

public class PatternSpecification extends AbstractTinaDocumentElement
{
    /**
     * The properties of these entries sit between the pre and post groups; entries after the first
     * may be null and are then skipped.
     */
    protected PatternData[] fPatterns = null;
    /**
     * Stays null if the icon resource cannot be loaded, because the static block ignores every
     * exception.
     */
    public static ImageIcon ICON=null;
    public static final String XMLNAME = "Pattern";
    public static final String NUMBER="Number";
    public static final String COMMENTS="Comments";
    protected final TinaField fNumber = new DefaultTinaField(this,NUMBER);
    protected final TinaField fComments;
    /**
     * Maps each cleaned XML name to its field. Two fields whose names clean to the same key share
     * one entry, and the field added later wins.
     */
    protected Hashtable fXmlNameMap;
    protected TinaField[] fPrePatternProperties;
    protected TinaField[] fPostPatternProperties;

    static
    {
        try
        {
            ICON = new ImageIcon(PatternSpecification.class.getResource("/resources/images/PatternIcon.gif"));
        } catch (Exception e)
        {
        }
    }

    public PatternSpecification()
    {
        fNumber.setEditable(false);
        fComments = new BigString(this,COMMENTS);
        fXmlNameMap = new Hashtable();
        // The pre and post arrays and the single default PatternData must exist before
        // setupProperties runs, because it reads them through the getters.
        fPrePatternProperties = new TinaField[]{fNumber};
        fPostPatternProperties = new TinaField[]{fComments};
        fPatterns = new PatternData[]{new PatternData(this, "")};
        setupProperties();
        ((TinaCSHelp) fNumber).setHelpSetAndTag("PATT_PattNum",
            HelpSets.PII_INSTR);
        ((TinaCSHelp) fComments).setHelpSetAndTag("PATT_Comments",
            HelpSets.PII_INSTR);
    }

    public PatternSpecification(Element element)
    {
        // this() first builds the fields and the name map, so initializeFromDom can find each
        // field by its child element name.
        this();
        initializeFromDom(element);
    }

    public void setupProperties()
    {
        TinaField[] pre = getPrePatternProperties();
        TinaField[] pattern = getPatternProperties();
        TinaField[] post = getPostPatternProperties();
        setProperties((TinaField[]) ArrayUtils.addArrays(
            ArrayUtils.addArrays(pre, pattern), post));

        // The name map is built from getProperties, so it has to run after setProperties.
        setPropertyXmlNames();
    }

    public void setPropertyXmlNames()
    {
        TinaField[] fields = getProperties();
        String fieldName = null;
        RE doNotWant = null;
        try
        {
            // Removes runs of spaces and the characters <, >, =, & and ! from field names, so a
            // field named "Pattern Orientation" gets the key PatternOrientation.
            doNotWant = new RE("[ <>=&!]+");
        } catch (RESyntaxException e)
        {
            // If the pattern fails to compile, no entries are added, so these fields are neither
            // loaded nor written.
            System.err.println(e);
            e.printStackTrace();
            return;
        }
        int i;
        for (i = 0; i < fields.length; ++i)
        {
            fields[i].getXmlName();
            fieldName = doNotWant.subst(fields[i].getName(), "");
            // Two stripped names are shortened further to become element names: PatternOrientation
            // becomes Orientation, and SubpatternPatternOrientation becomes SubpatternOrientation.
            if (fieldName.equals("PatternOrientation".intern()))
            {
                fieldName = "Orientation".intern();
            }
            if(fieldName.equals("SubpatternPatternOrientation".intern()))
            {
                fieldName = "SubpatternOrientation".intern();
            }
            fXmlNameMap.put(fieldName, fields[i]);
        }
    }

    protected TinaField[] getPrePatternProperties()
    {
        return fPrePatternProperties;
    }

    protected TinaField[] getPatternProperties()
    {
        TinaField[] fields = null;
        int i;
        // Returns null when there is no first pattern, and in that case any later patterns are
        // ignored as well.
        if ((fPatterns == null) ||
            (fPatterns[0] == null))
        {
            return fields;
        }
        fields = fPatterns[0].getProperties();
        for (i = 1; i < fPatterns.length; ++i)
        {
            if(fPatterns[i] != null)
            {
                fields = (TinaField[]) ArrayUtils.addArrays(fields,
                    fPatterns[i].getProperties());
            }
        }
        return fields;
    }

    protected TinaField[] getPostPatternProperties()
    {
        return fPostPatternProperties;
    }

    /**
     * Returns an icon representing Pattern Specifications.
     */
    public Icon getIcon()
    {
        return (ICON);
    }

    /**
     * Returns a string to be used as an element type name for patterns.
     */
    public String getTypeName()
    {
        return ("Pattern Specification");
    }

    public void setNumber(String number)
    {
        setNamedProperty(fNumber, number);
    }
    /**
     * For example, 3 is stored in the number field as the string "3". The method then returns
     * whatever the superclass setNumber returns.
     */
    public int setNumber(int number)
    {
        fNumber.setValue("" + number, false);
        return super.setNumber(number);
    }
    public String toString()
    {
        // A pattern with no number shows as "New Pattern". Number 3 shows as " Pattern (3)", with
        // a leading space.
        if (getNumber() == null)
        {
            return ("New Pattern");
        }
        else
        {
            return (" Pattern (" + getNumber() + ")");
        }
    }
    public void initializeFromDom(Element element)
    {
        Iterator children = element.getChildren().iterator();
        Element child;
        TinaField field = null;
        // The superclass loads its own part first; after that, each child element is matched by
        // its exact name.
        super.initializeFromDom(element);
        while(children.hasNext())
        {
            child = (Element) children.next();
            field = (TinaField) fXmlNameMap.get(child.getName());
            if(field != null)
            {
                try
                {
                    field.setValue(child.getText());
                } catch (NumberFormatException e)
                {
                    System.err.println(e);
                    e.printStackTrace();
                }
            }
            else
            {
                System.err.println("Ignoring pattern specification property: " +
                    child.getName());
            }
        }
    }
    protected void initializeDomElement(Element element)
    {
        // Keys come out in Hashtable order, not property order, so the order of the child elements
        // is not fixed.
        Set keys = fXmlNameMap.keySet();
        String key;
        Iterator i = keys.iterator();
        TinaField field = null;
        Element child = null;
        super.initializeDomElement(element);
        while(i.hasNext())
        {
            key = (String) i.next();
            field = (TinaField) fXmlNameMap.get(key);
            // Fields with a null value produce no element, so unset properties are left out of the
            // output.
            if((field == null) ||
                (field.getValue() == null))
            {
                continue;
            }
            child = new Element(key);
            child.setText(field.getValue().toString());
            element.addContent(child);
        }
    }
    public Element getDomElement()
    {
        // This literal is the same text as XMLNAME.
        Element element = new Element("Pattern");
        initializeDomElement(element);
        return element;
    }

    /**
     * The cast requires the number field to hold a String or null.
     */
    public String getNumber(){return (String)fNumber.getValue();}

}
