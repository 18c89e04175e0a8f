package edu.belsavel.apt.model;

import edu.belsavel.apt.model.toolinterfaces.documentviewer.DocumentProvider;
import edu.belsavel.apt.model.toolinterfaces.documentviewer.DocumentType;
import edu.belsavel.tina.model.AbstractTinaDocument;

import org.jdom.Element;

/**
 * This class represents the content of a proposal.
 */
public abstract class ProposalSpecification extends AbstractTinaDocument implements DocumentProvider
{
    protected ProposalInformation       fProposalInformation;
    protected final Targets             fTargets = new Targets();
    /**
     * Noarg constructor.
     */
    public ProposalSpecification()
    {
        super();
    }
    /**
     * Constructor that initializes proposal information from a DOM
     */
    public ProposalSpecification(Element element)
    {
        initializeFromDom(element);
    }
    /**
     * Missing ProposalInformation or Targets children leave the existing content untouched. Both
     * are read into the existing objects.
     */
    public void initializeFromDom(Element document)
    {
        Element child;
        super.initializeFromDom(document);
        if((child = document.getChild(ProposalInformation.XMLNAME)) != null)
        {
            fProposalInformation.initializeFromDom(child);
        }
        if((child = document.getChild("Targets")) != null)
        {
            fTargets.initializeFromDom(child);
        }
    }
    /**
     * ProposalInformation is always written before Targets.
     */
    protected void initializeDomElement(Element element)
    {
        super.initializeDomElement(element);
        if(fProposalInformation != null)
        {
            element.addContent(fProposalInformation.getDomElement());
        }
        if(fTargets != null)
        {
            element.addContent(fTargets.getDomElement());
        }
    }
    public Element getDomElement()
    {
        Element element = new Element("Proposal");
        initializeDomElement(element);
        return element;
    }
    public String toString()
    {
        return ("Undefined Proposal");
    }
    public Targets getTargets()
    {
        return (fTargets);
    }
    /**
     * Returns a list of supported document types.
     */
    public DocumentType[] getSupportedDocumentTypes()
    {
        // HTML is the only type offered, matching the checks in getDocument and
        // getDocumentTypeName.
        DocumentType[] types = new DocumentType[1];

        types[0] = DocumentType.HTML;

        return (types);
    }
    /**
     * Generates a document of the specified type on demand.  The default
     * implementation here is very general and only shows the proposal name.
     */
    public Object getDocument(DocumentType type)
    {
        // Returns null for any type other than HTML. The heading is taken from toString, so
        // subclasses that override toString change it.
        String document = null;

        if(type == DocumentType.HTML)
        {
            document = "<html>" +
                       "  <body>" +
                       "    <h1><b><underscore>" + this.toString() + "</b></h1>" +
                       "  </body>" +
                       "</html>";
        }

        return (document);
    }
    /**
     * Generates a name of the type of a document used
     * for display purposes.
     */
    public String getDocumentTypeName(DocumentType type)
    {
        // Returns null for any type other than HTML.
        String typeName = null;

        if(type == DocumentType.HTML)
        {
            typeName = "HTML";
        }

        return (typeName);
    }
    /**
     * Generates a name for the document.
     */
    public String getDocumentName(DocumentType type)
    {
        return (this.toString());
    }
}
