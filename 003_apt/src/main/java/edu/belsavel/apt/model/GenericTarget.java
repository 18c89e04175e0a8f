/*
 * Models a target that is described only by a free-text criteria value, which is added to the
 * properties it inherits from its base target. The constructor appends the criteria field to the
 * inherited property list and attaches help tags. XML reading and writing extend the base versions
 * with an optional Criteria child element. The same criteria text is written in a plain-text
 * target listing and also supplies the Spike description.
 */
package edu.belsavel.apt.model;

import edu.belsavel.apt.model.toolinterfaces.visitplanner.spike.targets.SpikeGenericTarget;
import edu.belsavel.hst.apt.model.toolinterfaces.orbitplanner.OpGenericTarget;
import edu.belsavel.tina.model.DefaultTinaField;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.util.ArrayUtils;
import edu.belsavel.util.HelpSets;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jdom.Element;

public class GenericTarget extends Target implements OpGenericTarget, SpikeGenericTarget
{
    /**
     * Holds null when the image could not be loaded, so getIcon can return null.
     */
    public static ImageIcon ICON;

    public static final String XMLNAME = "GenericTarget";
        public static final String CRITERIA = "Criteria";

    protected final TinaField fCriteria = new DefaultTinaField(this, CRITERIA, true);
 
    static {
        ImageIcon icon = null;

        try
        {
            // Any exception raised while looking up or building the image is swallowed, so a
            // missing resource leaves ICON null rather than failing class initialization.
            icon = new ImageIcon(GenericTarget.class.getResource("/resources/images/GenericTargetIcon.gif"));
        }
        catch (Exception e)
        {
        }

        ICON = icon;
    }


    public GenericTarget()
    {
        // Replaces the property list with the inherited properties followed by the criteria field,
        // so criteria always comes last.
        setProperties((TinaField[])ArrayUtils.addArrays(super.getProperties(), new TinaField[]{fCriteria}));

        fNumber.setHelpSetAndTag("GTAR_Num", HelpSets.PII_INSTR);
        fName.setHelpSetAndTag("GTAR_Name", HelpSets.PII_INSTR);
        fCriteria.setHelpSetAndTag("GTAR_Criteria", HelpSets.PII_INSTR);
    }

    
 public GenericTarget(Element element)
    {
        // Runs the no-argument constructor first so the property list and help tags exist before
        // the DOM values are applied.
        this();
        initializeFromDom(element);
    }

    public Icon getIcon()
    {
        return ICON;
    }
    
    public String getCriteria()
    {
        return (String)fCriteria.getValue();
    }

    public void setCriteria(String criteria)
    {
        fCriteria.setValue(criteria);
    }

    public String getTypeName()
    {
       return "Generic Target";
    }


    //
    //XML
    //

    public void initializeFromDom(Element element)
    {
        super.initializeFromDom(element);

        // getChildText returns null when there is no Criteria child, and in that case the current
        // criteria value is kept.
        String criteria = element.getChildText(CRITERIA);
        if (criteria != null)
        {
            setCriteria(criteria);
        }
    }

    protected void initializeDomElement(Element element)
    {
        super.initializeDomElement(element);
        
        // A null criteria is left out rather than written as an empty element, so reading the
        // element back leaves criteria unset.
        if (getCriteria() != null)
        {
            element.addContent(new Element(CRITERIA).setText(getCriteria()));
        }
    }
 
    public Element getDomElement()
    {
        Element domElement = new Element(XMLNAME);
        initializeDomElement(domElement);
        return domElement; 
    }
 
     public void propFileWriter (FileWriter write) throws IOException {

        // Tracks whether anything has been written on the Description line yet, so commas go only
        // between items: category "C" with descriptions [a, b] gives "C, a, b", and no category
        // gives "a, b".
        boolean first = true;
        try {
            // A null field still writes its label, just with nothing after it, so every target
            // block has the same lines.
            write.write("\n\n   Target_Number: ");
            if (this.getNumber() != null)
                    write.write(this.getNumber().toString());
            write.write("\n    Target_Name: ");
            if (this.getName() != null)
                    write.write(this.getName());
		write.write("\n    Description: ");
            if (this.getCategory() != null) {
                write.write(this.getCategory());
                first = false;
            }
            if (this.getDescription() != null) {
                Iterator i = this.getDescription().iterator();
                while (i.hasNext()) {
                    if (!first)
                        write.write (", ");
                    write.write(i.next().toString());
                    first = false;
                }
            }
            write.write("\n    Criteria: ");
            if (this.getCriteria() != null)
                    write.write (this.getCriteria());
            write.write("\n           Flux: ");
            if (this.getPropFileFluxes() != null)
                    write.write(this.getPropFileFluxes());
            write.write("\n       Comments: ");
            if (this.getComment() != null)
                    write.write(this.getComment());
	} catch (IOException e) {
		// After a write failure the rest of this target is skipped and the caller, which owns the
		// writer, gets the exception.
		throw e;
        }
    }

    public String getSpikeDescription()
    {
        // The Spike description is the criteria text, and the matching property name below points
        // to the same field.
        return getCriteria();
    }

    public String getSpikeDescriptionPropertyName()
    {
        return CRITERIA;
    }

}
