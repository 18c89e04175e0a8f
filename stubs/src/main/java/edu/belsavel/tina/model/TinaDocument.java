package edu.belsavel.tina.model;

import gov.nasa.gsfc.util.MessageLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Stand-in for a document of the desktop proposal editor (not available here): the top element,
 * with the tools' data (bound objects by name, and the ToolData saved with it), its exporters by
 * type, and the file it is saved to as XML.
 */
public class TinaDocument extends TinaDocumentElement {

    protected final Map<String, Object> fToolData = new HashMap<>();
    protected final ToolData fToolToolData = new ToolData();
    protected final Map<String, Runnable> fExporters = new HashMap<>();
    /** The diagnostics of the document and its elements, as its checks raise them. */
    protected final Collection fDiagnostics = new ArrayList();
    protected File fFile;
    protected boolean fChanged = false;
    private long fSavedAt = 0;

    public TinaDocument(String iName, File iFile) {
        super(iName);
        fFile = iFile;
    }

    public Object getToolData(String iName) {
        return fToolData.get(iName);
    }

    public void putToolData(String iName, Object iData) {
        fToolData.put(iName, iData);
    }

    public ToolData getToolToolData() {
        return fToolToolData;
    }

    public Collection getDiagnosticsIncludingChildren() {
        return new ArrayList(fDiagnostics);
    }

    /** Runs the exporter of the type, such as the document's PDF export. */
    public void executeExporter(String iType) {
        Runnable lExporter = fExporters.get(iType);
        if (lExporter == null) {
            MessageLogger.getInstance().writeError(this, "No exporter " + iType + " for " + this, true);
        } else {
            lExporter.run();
        }
    }

    @Override
    public void setChanged(boolean iChanged) {
        fChanged = iChanged;
    }

    public File getFile() {
        return fFile;
    }

    /** Writes the elements and the tool data to the file. */
    public void save() throws IOException {
        if (fFile == null) {
            throw new IOException("no file for " + this);
        }
        Element lRoot = getSavedElement();
        try (OutputStream lOut = new FileOutputStream(fFile)) {
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(lRoot), lOut);
        }
        fSavedAt = fFile.lastModified();
        fChanged = false;
    }

    /** The XML that save writes: the elements and the tool data; a document may write its own form. */
    protected Element getSavedElement() {
        return new Element("TinaDocument").addContent(getDomElement()).addContent(fToolToolData.getDomElement("Tools"));
    }

    /** Whether the file was changed by another program since the document was last saved here. */
    public boolean isChangedOnDisk() {
        return fSavedAt != 0 && fFile.lastModified() != fSavedAt;
    }
}
