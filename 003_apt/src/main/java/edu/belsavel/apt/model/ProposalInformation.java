/*
 * Holds proposal-wide data: title and abstract fields, a proposal ID string, one principal
 * investigator, and co-investigators kept as child elements. The constructor adds the PI and one
 * co-investigator as children and offers a "New Co-I" creation action. Loading from XML updates
 * the title, abstract and PI in place, then rebuilds the children from the CoInvestigator
 * elements. Writing emits Title, Abstract, the PI and then each co-investigator child, in that
 * order.
 */
package edu.belsavel.apt.model;

import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.BigString;
import edu.belsavel.tina.model.CreationAction;
import edu.belsavel.tina.model.DefaultTinaField;
import edu.belsavel.tina.model.TinaDocumentElement;

import java.awt.event.ActionEvent;
import java.util.AbstractList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import org.jdom.Element;

/**
 * This class is used to represent the proposal-wide information.
 */
public class ProposalInformation extends AbstractTinaDocumentElement
{
    public static final String XMLNAME = "ProposalInformation";
    public static final String TITLE = "Title";
    public static final String ABSTRACT = "Abstract";
    public static final String PROPOSALID = "ProposalID";
    protected final DefaultTinaField     fTitle = new DefaultTinaField(this, TITLE, true);
    protected final BigString            fAbstract = new BigString(this, ABSTRACT, true);
    protected String                    fProposalID = "";
    /**
     * The factory runs during this class's field initialization, before any subclass fields are
     * set, so an overriding factory must not rely on them.
     */
    protected PrincipalInvestigator      fPrincipalInvestigator = createPrincipalInvestigator();
    /**
     * Noarg constructor
     */
    public ProposalInformation()
    {
        super();
        // This assignment replaces any actions set by the superclass constructor with the single
        // "New Co-I" action.
        fActions = new CreationAction[]
            {
                new CreationAction("New Co-I", CoInvestigator.ICON)
                {
                    {
                        putValue(SHORT_DESCRIPTION, "Create a new Co-Investigator");
                    }
                    public void actionPerformed(ActionEvent ae)
                    {
                        CoInvestigator ci = createCoInvestigator();
                        // The new co-investigator becomes a child before the document is told
                        // about it, so it is already in the tree when the request fires.
                        add(ci, true);
                        getTinaDocument().fireLeadElementRequest(ci);
                    }
                }
            };
        // The PI is added before the default co-investigator, so a new proposal starts with one of
        // each.
        add(fPrincipalInvestigator,true);
        add(createCoInvestigator(),true);
    }
    /**
     * Constructor that initializes proposal information from a DOM
     */
    public ProposalInformation(Element element)
    {
        // this() adds the PI and a default co-investigator; the clear() inside initializeFromDom
        // then drops that default co-investigator.
        this();
        initializeFromDom(element);
    }
    /**
     * Title getter.
     */
    public String getTitle()
    {
        return ((String)fTitle.getValue());
    }
    /**
     * Title setter.
     */
    public void setTitle(String title)
    {
        fTitle.setValue(title);
    }
    /**
     * Abstract getter.
     */
    public String getAbstract()
    {
        return ((String)fAbstract.getValue());
    }
    /**
     * Abstract setter.
     */
    public void setAbstract(String betterBeShort)
    {
        fAbstract.setValue(betterBeShort);
    }
    /**
     * ProposalID getter.
     */
    public String getProposalID()
    {
        return (fProposalID);
    }
    /**
     * ProposalID setter.
     */
    public void setProposalID(String proposalID)
    {
        fProposalID = proposalID;
    }
    /**
     * Get the principal investigator for the document.
     */
    public PrincipalInvestigator getPrincipalInvestigator()
    {
        return (fPrincipalInvestigator);
    }
    /**
     * Gets the vector of coinvestigators associated with a document.
     */
    public Vector getCoInvestigators()
    {
        // Filters the children by type, so the PI and any other children are left out. Each call
        // returns a new Vector.
        AbstractList children = getChildren();
        Vector coInvestigators = new Vector();
        for (Object child : children)
        {
            if (child instanceof CoInvestigator)
            {
                coInvestigators.add(child);
            }
        }
        return coInvestigators;
    }
    /**
     * Factory method for principal investigators.
     */
    protected PrincipalInvestigator createPrincipalInvestigator()
    {
        return (new PrincipalInvestigator());
    }
    /**
     * Factory method for co-investigators.
     */
    protected CoInvestigator createCoInvestigator()
    {
        return (new CoInvestigator());
    }
    /**
     * Used when loading, with one call for each CoInvestigator element.
     */
    protected CoInvestigator createCoInvestigator(Element element)
    {
        return (new CoInvestigator(element));
    }
    public void clear()
    {
        super.clear();
        // The same PI instance is added back after the superclass clear, so fPrincipalInvestigator
        // and the child list keep referring to one object.
        add(getPrincipalInvestigator(),true);
    }
    /**
     * A missing Title or Abstract child leaves the current value unchanged. The PI is filled in
     * place rather than replaced, so references to it stay valid. The loaded CoInvestigator
     * elements replace the current co-investigators.
     */
    public void initializeFromDom(Element element)
    {
        Iterator children;
        Element child;
        super.initializeFromDom(element);
        /* Setup title */
        if((child = element.getChild(TITLE)) != null)
        {
            setTitle(child.getText());
        }
        /* Setup abstract */
        if((child = element.getChild(ABSTRACT)) != null)
        {
            setAbstract(child.getText());
        }
        /* Setup PI */
        if((child = element.getChild("PrincipalInvestigator")) != null)
        {
            fPrincipalInvestigator.initializeFromDom(child);
        }
        /* Setup co-investigators */
        clear();
        // For example, a DOM with two CoInvestigator elements gives two co-investigators, in
        // document order; a DOM with none leaves none.
        children = element.getChildren("CoInvestigator").iterator();
        while(children.hasNext())
        {
            child = (Element) children.next();
            add(createCoInvestigator(child), true);
        }
    }

    protected void initializeDomElement(Element element)
    {
        Element child;
        super.initializeDomElement(element);
        // A null title or abstract produces no element, while an empty string still writes an
        // empty element.
        if (getTitle() != null)
        {
            child = new Element(TITLE);
            child.setText(getTitle());
            element.addContent(child);
        }
        if (getAbstract() != null)
        {
            child = new Element(ABSTRACT);
            child.setText(getAbstract());
            element.addContent(child);
        }
        /* Setup PI */
        if (fPrincipalInvestigator != null)
        {
            element.addContent(fPrincipalInvestigator.getDomElement());
        }
        /* Setup Co-investigators */
        for (Enumeration cis = getChildren(0).elements(); cis.hasMoreElements();)
        {
            Object ci = cis.nextElement();
            // Only CoInvestigator children are written here; the PI was already written from its
            // field above.
            if (ci instanceof CoInvestigator)
            {
                element.addContent(((TinaDocumentElement)ci).getDomElement());
            }
        }
    }

    public Element getDomElement()
    {
        // XMLNAME is the name the proposal loader looks up, so this output can be read back by it.
        Element element = new Element(XMLNAME);
        initializeDomElement(element);
        return element;
    }

    public String toString()
    {
        return "Proposal Information";
    }

    public boolean isDropAcceptable(MutableTreeNode parentNode, int index)
    {
        // A drop is accepted only when the parent node holds a CoInvestigator and the index is not
        // 0. For example, index 0 returns false.
        if(((DefaultMutableTreeNode) parentNode).getUserObject() instanceof CoInvestigator &&
                index != 0)
            return true;
        else
            return false;
    }
}
