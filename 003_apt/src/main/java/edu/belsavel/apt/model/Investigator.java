/*
 * Abstract base for a person entry that holds name parts, an ESA membership flag and an owned
 * Address child element. Five name fields are gathered into a labelled "Name" field group, and all
 * six fields form the property list. XML reading and writing store the scalar fields as attributes
 * and the address as a nested element, using matching attribute names in both directions. The
 * investigator listens to its own address and re-fires the address's property changes with itself
 * as the source. getFullName builds the display text that toString uses.
 */
package edu.belsavel.apt.model;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.ConstrainedString;
import edu.belsavel.tina.model.DefaultTinaField;
import edu.belsavel.tina.model.TinaBooleanField;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.model.TinaFieldGroup;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

public abstract class Investigator extends AbstractTinaDocumentElement implements PropertyChangeListener
{
    //
    // XML element, attribute, and property names
    //
    public static final String XMLNAME = "Investigator";

    public static final String NAME = "Name";

    public static final String HONORIFIC = "Honorific";
    /**
     * Allowed values for the honorific field; SUFFIXES plays the same role for the suffix field.
     */
    protected static final String[] HONORIFICS = new String[]{"Mr.", "Ms.", "Dr.", "Prof."};

    public static final String FIRSTNAME = "First Name";

    public static final String MIDDLEINITIAL = "Middle Name";
    
    public static final String LASTNAME = "Last Name";

    public static final String SUFFIX = "Suffix";
    protected static final String[] SUFFIXES = new String[]{"Jr.", "Sr.", "II", "III", "IV"};

    public static final String ESAMEMBER = "ESA Member";

    public final ConstrainedString fHonorific = new ConstrainedString(this, HONORIFIC, null, HONORIFICS, true);
    public final TinaField fFirstName = new DefaultTinaField(this, FIRSTNAME, true);
    public final TinaField fMiddleInitial = new DefaultTinaField(this, MIDDLEINITIAL);
    public final TinaField fLastName = new DefaultTinaField(this, LASTNAME, true);
    public final ConstrainedString fSuffix = new ConstrainedString(this, SUFFIX, null, SUFFIXES);
    public final TinaBooleanField fESAMember = new TinaBooleanField(this, ESAMEMBER, new Boolean(false));

    /**
     * Gives the order of the property list passed to setProperties, with the last name first.
     */
    protected final TinaField[] fInvestigatorFields = {fLastName, fHonorific, fFirstName,fMiddleInitial, fSuffix, fESAMember};

    protected TinaFieldGroup fNameGroup = new TinaFieldGroup(this, "Name");

    public Address fAddress;


    public Investigator()
    {
        // Only the five name parts join the name group; the ESA membership flag stays outside it.
        fLastName.setTinaFieldGroup(fNameGroup);
        fHonorific.setTinaFieldGroup(fNameGroup);
        fFirstName.setTinaFieldGroup(fNameGroup);
        fMiddleInitial.setTinaFieldGroup(fNameGroup);
        fSuffix.setTinaFieldGroup(fNameGroup);
        
        fNameGroup.setLabel(fHonorific, "Honorific");
        fNameGroup.setLabel(fFirstName, "First");
        fNameGroup.setLabel(fMiddleInitial, "Middle");
        fNameGroup.setLabel(fLastName, "Last");
        fNameGroup.setLabel(fSuffix, "Suffix");

        fNameGroup.setSeparator(fHonorific, " , ");

        setProperties(fInvestigatorFields);

        // Each investigator creates and owns its address, adds it as a child, and registers itself
        // as a listener on it so propertyChange can pass address edits on.
        fAddress = new Address();
        add(fAddress, true);
        fAddress.addPropertyChangeListener(this);
    }

    
    public Investigator(Element element)
    {
        // Fields, the name group and the address must exist before initializeFromDom writes into
        // them.
        this();
        initializeFromDom(element);
    }

    /*
     *  String property fields
     */

    public String getHonorific()
    {
        return (String)fHonorific.getValue();
    }
    
    public String getFirstName()
    {
        return (String)fFirstName.getValue();
    }

    public String getMiddleInitial()
    {
        return (String)fMiddleInitial.getValue();
    }

    public String getLastName()
    {
        return (String)fLastName.getValue();
    }

    public String getSuffix()
    {
        return (String)fSuffix.getValue();
    }

    public Boolean getESAMember()
    {
        return (Boolean)fESAMember.getValue();
    }

    public Address getAddress()
    {
        return fAddress;
    }

    //
    // Property Setter Methods
    //

    public void setHonorific(String honorific)
    {
        fHonorific.setValue(honorific);
    }

    public void setFirstName(String firstName)
    {
        fFirstName.setValue(firstName);
    }

    public void setMiddleInitial(String middleInitial)
    {
        fMiddleInitial.setValue(middleInitial);
    }

    public void setLastName(String lastName)
    {
        fLastName.setValue(lastName);
    }

    public void setSuffix(String suffix)
    {
        fSuffix.setValue(suffix);
    }

    public void setESAMember(Boolean esaMember)
    {
        fESAMember.setValue(esaMember);
    }


    //
    // TinaDocumentElement Methods
    //

    public String getTypeName()
    {
        return "Investigator";
    }
    
    protected String getInvestigatorType()
    {
        return "Investigator";
    }


    //
    //XML
    //

    public void initializeFromDom(Element element)
    {
        super.initializeFromDom(element);

        Attribute honorific = element.getAttribute(HONORIFIC);
        if (honorific != null)
        {
            setHonorific(honorific.getValue());
        }
       
        // The honorific and suffix reuse their property names as attribute names, but the other
        // names contain spaces and XML attribute names cannot, so they use the space-free forms
        // that initializeDomElement also writes.
        Attribute firstName = element.getAttribute("FirstName");
        if (firstName != null)
        {
            setFirstName(firstName.getValue());
        }

        Attribute middleInitial = element.getAttribute("MiddleInitial");
        if (middleInitial != null)
        {
            setMiddleInitial(middleInitial.getValue());
        }

        Attribute lastName = element.getAttribute("LastName");
        if (lastName != null)
        {
            setLastName(lastName.getValue());
        }

        Attribute suffix = element.getAttribute(SUFFIX);
        if (suffix != null)
        {
            setSuffix(suffix.getValue());
        }

        Attribute esaMember = element.getAttribute("ESAMember");
        if (esaMember != null)
        {
            try
            {
                // If the attribute cannot be converted to a boolean, the stack trace is printed
                // and the flag keeps its current value, false by default.
                setESAMember(new Boolean(esaMember.getBooleanValue()));
            }
            catch (DataConversionException e)
            {
                e.printStackTrace();
            }
        }

        // The Address child is optional; without it the address keeps the values it had from
        // construction.
        if (element.getChild("Address") != null)
            {
                fAddress.initializeFromDom(element.getChild("Address"));
            }
    }

      protected void initializeDomElement(Element element)
    {
        super.initializeDomElement(element);

        // Null fields are left out; the ESA flag starts as false, so it is normally written unless
        // it has been set to null.
        if (getHonorific() != null)
        {
            element.setAttribute(HONORIFIC, getHonorific());
        }
        if (getFirstName() != null)
        {
            element.setAttribute("FirstName", getFirstName());
        }
        if (getMiddleInitial() != null)
        {
            element.setAttribute("MiddleInitial", getMiddleInitial());
        }
        if (getLastName() != null)
        {
            element.setAttribute("LastName", getLastName());
        }
        if (getSuffix() != null)
        {
            element.setAttribute(SUFFIX, getSuffix());
        }
        if (getESAMember() != null)
        {
            element.setAttribute("ESAMember", getESAMember().toString());
        }
        // The address element is always nested, even when its fields are empty.
        element.addContent(fAddress.getDomElement());
    }
 
    public Element getDomElement()
    {
        Element domElement = new Element(XMLNAME);
        initializeDomElement(domElement);
        return domElement;
    }

    public String getFullName()
    {
        StringBuffer fullName = new StringBuffer();

        // Each non-empty part is followed by one space, so the result ends with a space: honorific
        // "Dr.", first name "X", no middle name and last name "Y" give "Dr. X Y ".
        if (getHonorific() != null && !getHonorific().equals(""))
        {
            fullName.append(getHonorific() + " ");
        }

        if (getFirstName() != null && !getFirstName().equals(""))
        {
            fullName.append(getFirstName() + " ");
        }

        if (getMiddleInitial() != null && !getMiddleInitial().equals(""))
        {
            fullName.append(getMiddleInitial() + " ");
        }

        if (getLastName() != null && !getLastName().equals(""))
        {
            fullName.append(getLastName() + " ");
        }
        
        if (getSuffix() != null && !getSuffix().equals(""))
        {
            fullName.append(getSuffix() + " ");
        }

        return fullName.toString();
    }


    //
    // Utility methods
    // 

    protected void populateField(TinaField field, String value)
    {
        // Null becomes an empty string, and non-null values are interned so equal strings share
        // one instance.
        field.setValue(value == null ? "" : value.intern());
    }

    public String toString()
    {
        String name = getFullName();
        
        // The length is zero only when every name part is null or empty, since any present part
        // adds at least one character and a space.
        if (name.length() == 0)
        {
            return "Unnamed " + getInvestigatorType();
        }
        else
        {
            return getInvestigatorType() + ": " + name;
        }
    }


    //
    // PropertyChangeListener for address changes
    //

    public void propertyChange(PropertyChangeEvent evt)
    {    
        // Re-fire changes from other sources as changes of this investigator
        if (evt.getSource() != this)
        {
            // The property name and the old and new values are kept; only the source is changed to
            // this investigator.
            firePropertyChange(new PropertyChangeEvent(this, evt.getPropertyName(), evt.getOldValue(), evt.getNewValue()));
        }
    }
}
