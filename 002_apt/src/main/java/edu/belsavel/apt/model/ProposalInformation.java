/*
 * Models a proposal's information block: a title, an abstract, a pure-parallel flag, one principal
 * investigator and any number of co-investigators held as child elements. The constructor builds
 * the fields, creates the PI through an overridable factory, adds it as a child and sets up the
 * action that creates new Co-Is. Co-Is are inserted directly after the last existing investigator,
 * whether they come from the creation action, from addNewCoI or from XML. initializeFromDom reads
 * the Title, Abstract, PrincipalInvestigator and CoInvestigator child elements, and
 * initializeDomElement writes them back in that order. Two Cosi constraint methods raise error
 * diagnostics when no investigator is a contact or when the abstract is longer than the maximum.
 */
package edu.belsavel.apt.model;

import com.google.common.collect.Iterables;

import edu.belsavel.CoSI.Cosi;
import edu.belsavel.CoSI.CosiConstraint;
import edu.belsavel.tina.form.actions.InsertDocumentElement;
import edu.belsavel.tina.form.actions.TinaActionPerformer;
import edu.belsavel.tina.model.AbstractTinaDocumentElement;
import edu.belsavel.tina.model.CreationAction;
import edu.belsavel.tina.model.TinaBooleanField;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.fields.TinaCosiStringField;
import edu.belsavel.utilities.diagnostics.Diagnostic;
import edu.belsavel.utilities.diagnostics.DiagnosticManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jdom2.Element;

/**
 * Proposal descriptor block for Apt.
 *
 */
public class ProposalInformation extends AbstractTinaDocumentElement
{
    // Constants
    public static final String XMLNAME = "ProposalInformation";
    /**
     * TITLE and ABSTRACT serve both as field names and as the XML child element names used in
     * initializeFromDom and initializeDomElement.
     */
    public static final String TITLE = "Title";
    public static final String ABSTRACT = "Abstract";
    public static final String PUREPARALLELPROPOSAL = "Pure Parallel Proposal";

    // Fields.
    protected final int ABSTRACT_MAX_LENGTH = 1700;
    /** A title of 1 to 200 characters without quotation marks. */
    private static final Pattern s_TITLE_RE = Pattern.compile("^[^\"]{1,200}$");
    /**
     * This field is initialised at its declaration, so the constructor can attach the title
     * pattern to it before the other fields are created.
     */
    public final TinaCosiStringField fTitle = new TinaCosiStringField(this, TITLE, true);
    protected final TinaCosiStringField fAbstract;
    protected final TinaBooleanField fPureParallelProposal;

    /**
     * This field keeps the PI even after a clear, so clear can add the same instance back as a
     * child.
     */
    protected PrincipalInvestigator fPrincipalInvestigator; //The PI

    // Actions
    public CreationAction newCoIAction;

    // Class Initializers
    public static ImageIcon ICON = null;

    // Class Initialization
    static
    { // Load the icon; it stays null if the resource cannot be loaded
        // getResource returns null for a missing image, and ImageIcon then throws. The exception
        // is swallowed, so ICON stays null and getIcon returns null.
        try
        {
            ICON = new ImageIcon(ProposalInformation.class.getResource("/resources/images/ProposalInfoIcon.gif"));
        }
        catch (Exception ex)
        {
        }
    }

    /*****************************************************************************
     *
     * Constructor()
     *
     *****************************************************************************
     */
    public ProposalInformation()
    {
        //Create the fields
        fTitle.setRE(s_TITLE_RE, "Title must be <=200 characters.\nQuotation marks (\") are not allowed because they \ncan cause problems with archive processing.");
        fAbstract = new TinaCosiStringField(this, ABSTRACT, true);
        fPureParallelProposal = new TinaBooleanField(this, PUREPARALLELPROPOSAL, false);

        // Create the PI.
        fPrincipalInvestigator = createPrincipalInvestigator();

        // Create the actions.
        newCoIAction = new CreationAction<CoInvestigator>(CoInvestigator.class, this, "New Co-I", CoInvestigator.ICON, "Create a new Co-Investigator")
        {
            // The new Co-I goes directly below the last investigator, so Co-Is stay grouped after
            // the PI and the Co-Is already there.
            public CoInvestigator performCreation(TinaActionPerformer performer)
            {
                return (CoInvestigator)performInsertion(getLastInvestigator(), InsertDocumentElement.Location.BELOW, performer);
            }

            // Creation goes through createCoInvestigator, so a subclass that overrides the factory
            // also gets its own Co-I type from this action.
            public CoInvestigator makeInstance()
            {
                return createCoInvestigator();
            }
        };
        // The only action offered by this element is the one that creates a Co-I.
        fActions = CreationAction.listOf(newCoIAction);

        // The PI child must exist before any Co-I is inserted, because getLastInvestigator needs
        // at least one investigator child.
        add(fPrincipalInvestigator, true);

        // This call comes last so that every field, action and child already exists when it runs.
        Cosi.completeInitialization(this, ProposalInformation.class);
    }

    /*****************************************************************************
     *
     * getIcon()
     *
     *****************************************************************************
     */
    public Icon getIcon()
    {
        return ICON;
    }


    /*****************************************************************************
     *
     * getTitle()
     *
     *****************************************************************************
     */
    public String getTitle()
    {
        return fTitle.get();
    }

    /*****************************************************************************
     *
     * setTitle()
     *
     *****************************************************************************
     */
    public void setTitle(final String title)
    {
        fTitle.set(title);
    }

    /*****************************************************************************
     *
     * getAbstract()
     *
     *****************************************************************************
     */
    public String getAbstract()
    {
        return fAbstract.get();
    }

    /*****************************************************************************
     *
     * setAbstract()
     *
     *****************************************************************************
     */
    public void setAbstract(final String proposalAbstract)
    {
        fAbstract.set(proposalAbstract);
    }

    /*****************************************************************************
     *
     * getPrincipalInvestigator()
     *
     *****************************************************************************
     */
    public PrincipalInvestigator getPrincipalInvestigator()
    {
        return fPrincipalInvestigator;
    }

    /*****************************************************************************
     *
     * getCoInvestigators()
     *
     *****************************************************************************
     */
    public List<CoInvestigator> getCoInvestigators()
    {
        return getChildren(CoInvestigator.class);
    }

    /*****************************************************************************
     *
     * getContactInvestigators()
     *
     *****************************************************************************
     */
    public List<Investigator> getContactInvestigators()
    {
        // The filter runs over every Investigator child, the PI included. An empty result is
        // exactly the case that ensureContactLimit reports.
        List<Investigator> contacts = new ArrayList<Investigator>();
        List<Investigator> investigators = getChildren(Investigator.class);

        for (Investigator investigator : investigators)
        {
            if (investigator.getContact())
            {
                contacts.add(investigator);
            }
        }

        return contacts;
    }


    /*****************************************************************************
     *
     * getTypeName
     *
     *****************************************************************************
     */
    public String getTypeName()
    {
        return "Proposal Information";
    }

    /**
     * Loads in the proper subtype of PI via sub-classing.
     *
     * @return PrincipalInvestigator
     */
    protected PrincipalInvestigator createPrincipalInvestigator()
    {
        // The constructor calls this method, so an override runs before the subclass's own
        // instance fields are initialised and must not depend on them.
        return new PrincipalInvestigator();
    }

    /*****************************************************************************
     *
     * createCoInvestigator
     *
     * Loads in the proper subtype of Co-I via sub-classing.
     *
     *****************************************************************************
     */
    protected CoInvestigator createCoInvestigator()
    {
        return new CoInvestigator();
    }

    /**
     * initializeFromDom uses this overload to build each Co-I from its XML element.
     */
    protected CoInvestigator createCoInvestigator(Element element)
    {
        return new CoInvestigator(element);
    }

    /*****************************************************************************
     *
     * clear()
     *
     *****************************************************************************
     */
    public void clear()
    {
        super.clear();
        // The PI kept in the field is added back after the base clear, so insertion after the last
        // investigator still has an element to anchor on.
        add(getPrincipalInvestigator(), true);
    }

    /*****************************************************************************
     *
     * initializeFromDom()
     *
     *****************************************************************************
     */
    public void initializeFromDom(Element element)
    {
        super.initializeFromDom(element);
        Element elem;

        // A missing child element leaves the current value untouched instead of clearing it.
        if ((elem = element.getChild(TITLE)) != null) setTitle(elem.getText());
        if ((elem = element.getChild(ABSTRACT)) != null) setAbstract(elem.getText());
        // The existing PI is updated in place rather than replaced, so the instance already added
        // as a child stays valid.
        if ((elem = element.getChild("PrincipalInvestigator")) != null) fPrincipalInvestigator.initializeFromDom(elem);

        // The index is taken once and then incremented, which keeps the Co-Is in file order. For
        // example, with only the PI at index 0, the first Co-I goes to index 1 and the next to
        // index 2.
        int index = indexOf(getLastInvestigator()) + 1;
        for (final Object aCoInvestigatorElem : element.getChildren("CoInvestigator"))
        {
            elem = (Element)aCoInvestigatorElem;
            insert(createCoInvestigator(elem), index++, true);
        }

    }

    /*****************************************************************************
     *
     * initializeDomElement()
     *
     *****************************************************************************
     */
    protected void initializeDomElement(Element element)
    {
        super.initializeDomElement(element);

        // A null title or abstract writes no element at all, and initializeFromDom then leaves
        // that value unchanged on reload.
        if (getTitle() != null)
            element.addContent(new Element(TITLE).setText(getTitle()));

        if (getAbstract() != null)
            element.addContent(new Element(ABSTRACT).setText(getAbstract()));

        if (fPrincipalInvestigator != null)
            element.addContent(fPrincipalInvestigator.getDomElement());

        // Only CoInvestigator children are written in this loop, in child order, after the PI
        // element written just above.
        for (final Object child : getChildren(ALL))
            if (child instanceof CoInvestigator)
                element.addContent(((TinaDocumentElement)child).getDomElement());

    }

    /*****************************************************************************
     *
     * getAcknowledgementAddress()
     *
     *****************************************************************************
     */
    public String getAcknowledgementAddress()
    {
        // This delegates straight to the PI and does not guard against it being null.
        return fPrincipalInvestigator.getAcknowledgementAddress();
    }

    public Set<String> getEmailAddresses()
    {
        // The set merges investigators who share the same address. Removing null once at the end
        // drops the entries of every investigator without an e-mail address. For example, a PI and
        // one Co-I with the same address plus a Co-I with none give a one-element set.
        Set<String> addresses = new HashSet<String>();
        addresses.add(getPrincipalInvestigator().getEMail());
        for (final CoInvestigator coInvestigator : getCoInvestigators())
        {
            addresses.add(coInvestigator.getEMail());
        }
        addresses.remove(null);
        return addresses;
    }

    /*****************************************************************************
     *
     * getDomElement()
     *
     *****************************************************************************
     */
    public Element getDomElement()
    {
        Element element = new Element(XMLNAME);
        initializeDomElement(element);
        return element;
    }

    public int getAbstractMaxLength()
    {
        // This is the value ensureAbstractLength checks against; a subclass can override the
        // getter to change it.
        return ABSTRACT_MAX_LENGTH;
    }

    /*****************************************************************************
     *
     * toString()
     *
     *****************************************************************************
     */
    public String toString()
    {
        return "Proposal Information";
    }

    /*****************************************************************************
     *
     * ensureContactLimit()
     *
     * Generates an error diagnostic if no Investigator is marked as a contact.
     *
     *****************************************************************************
     */
    @CosiConstraint(priority = 20)
    private void ensureContactLimit()
    {
        // The error is attached to this block under the key "NumberOfContacts". The final argument
        // is true exactly when no investigator has its contact flag set.
        DiagnosticManager.ensureDiagnostic(
                this,
                "NumberOfContacts",
                this,
                Diagnostic.ERROR,
                "At least one investigator must have have their contact flag checked.",
                "At least one investigator must have have their contact flag checked.",
                getContactInvestigators().isEmpty());
    }


    /*****************************************************************************
     *
     * addNewCoI()
     *
     * Creates a new Co-I and inserts it after the last investigator.
     *
     *****************************************************************************
     */
    public CoInvestigator addNewCoI()
    {
        CoInvestigator coi = createCoInvestigator();
        // This uses the same position as the creation action, but inserts directly instead of
        // going through an action performer.
        insert(coi, indexOf(getLastInvestigator()) + 1, true);
        return coi;
    }

    /*****************************************************************************
     *
     * getLastInvestigator
     *
     * Returns a reference to the last investigator.
     *
     *****************************************************************************
     */
    public Investigator getLastInvestigator()
    {
        // Iterables.getLast throws on an empty list. The PI added in the constructor and again in
        // clear keeps at least one immediate investigator child present.
        return Iterables.getLast(getImmediateChildren(Investigator.class));
    }

    public Boolean getPureParallelProposal()
    {
        // The result is a Boolean object, not a primitive; callers such as isPureParallel treat
        // null as false.
        return getNamedProperty(fPureParallelProposal);
    }

    public void setPureParallelProposal(Boolean pureParallel)
    {
        setNamedProperty(fPureParallelProposal, pureParallel);
    }

    @SuppressWarnings("unused")
    @CosiConstraint(priority = 20)
    private void ensureAbstractLength()
    {
        // A maximum of 0 turns the check off, and a null abstract is skipped. With the default
        // 1700, an abstract of 1701 characters sets the error on the fAbstract field, and 1700
        // characters does not.
        int max_length = getAbstractMaxLength();
        DiagnosticManager.ensureDiagnostic(
                fAbstract,
                "AbstractLength",
                this,
                Diagnostic.ERROR,
                "Abstract is limited to 1700 characters (about 20 lines).",
                "Abstract is limited to 1700 characters (about 20 lines). Extra characters will be truncated when generating PDF.",
                (max_length != 0 && getAbstract() != null)
                        && getAbstract().length() > max_length
        );
    }
}
