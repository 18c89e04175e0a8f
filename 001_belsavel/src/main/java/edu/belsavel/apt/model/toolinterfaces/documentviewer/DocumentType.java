package edu.belsavel.apt.model.toolinterfaces.documentviewer;

/**
 * A list of document types is returned by each DocumentProvider.
 */
public class DocumentType {

    public static final String HTML_TAG = "HTML".intern();

    public static final DocumentType HTML = new DocumentType(HTML_TAG);


    private String fTag = null;

    /**
     * The constructor is private, so the only instances are the constants declared here and can be
     * compared with ==.
     */
    private DocumentType(String pTag)
    {
        fTag = pTag;
    }

    public final static DocumentType getValue(String pTag)
        throws Exception
    {
        // Matching ignores case, so "html" also yields HTML. Any other tag, including null,
        // throws.
        if(HTML_TAG.equalsIgnoreCase(pTag))
            return DocumentType.HTML;
        else
          throw new Exception(pTag + " DocumentType tag not recognized.");
    }

    /**
     * Returns the tag as the string representation of the document type.
     */
    public String toString()
    {
        return fTag;
    }



}
