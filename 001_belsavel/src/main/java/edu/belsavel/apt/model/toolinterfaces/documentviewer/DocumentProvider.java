package edu.belsavel.apt.model.toolinterfaces.documentviewer;

/**
 * A provider lists the DocumentType values it supports. Each of the other methods takes one of
 * those types and returns the matching document or one of its names.
 */
public interface DocumentProvider {

    /**
     * @return the types of documents supported by this provider.
     */
    public DocumentType[] getSupportedDocumentTypes();

    /**
     * @param pType The type of document to obtain from the provider.
     * @return the document of the specified type.
     */
    public Object getDocument(DocumentType pType);

    /**
     * @param pType The type of document to obtain from the provider.
     * @return the name by which documents of the specified type are known to the provider.
     */
    public String getDocumentTypeName(DocumentType pType);

    /**
     * @param pType The type of document to obtain from the provider.
     * @return the name of the document for the specified document type.
     */
    public String getDocumentName(DocumentType pType);
}
