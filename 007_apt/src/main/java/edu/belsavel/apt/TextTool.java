package edu.belsavel.apt;

import edu.belsavel.hst.apt.controller.HstAptController;
import edu.belsavel.tina.controller.AbstractTinaToolController;
import edu.belsavel.tina.controller.BatchTool;
import edu.belsavel.tina.controller.TinaContext;
import edu.belsavel.tina.controller.TinaCurrentDocumentListener;
import edu.belsavel.tina.controller.ToolOrderHint;
import edu.belsavel.tina.model.TinaDocument;
import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;
import edu.belsavel.tina.view.TinaToolView;
import edu.belsavel.tina.view.ToolAboutBox;
import edu.belsavel.util.PropertyChangeDispatcher;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class TextTool extends AbstractTinaToolController implements
		PropertyChangeListener, TinaCurrentDocumentListener, ToolOrderHint,
		BatchTool, Printable
{
	// text tool data (protected)
	
	protected Set fTextToolListeners = new HashSet();
	protected TextToolListener fCurrentView;
	protected boolean fContextChanged = false;
	protected boolean fPropertyChanged = false;
	/**
	 * A TreeMap orders its keys by their natural ordering. Elements must therefore be mutually
	 * comparable, and the report comes out in that order rather than document order.
	 */
	protected Map fDocumentElementTextMap = new TreeMap();
	protected TinaDocument fCurrentDocument;
	
	// construction

    public TextTool()
    {
		super.fToolName = "Text Preview";
		super.fToolShortName = "Text Preview";
		super.fToolTipText = "Generates a formatted textual view of the active proposal";
		super.fToolVersion = "version 4.0a3";

		try
		{
			// A missing resource or a load failure leaves fToolIcon unset.
			super.fToolIcon = new ImageIcon(getClass().getResource("/resources/images/TextTool.gif"));
		}
		catch (Exception exception)
		{
		}
    }

	// inherited methods
	
	/* (non-Javadoc)
	 * @see edu.belsavel.tina.controller.AbstractTinaToolController#activate()
	 */
	@Override
	public void activate()
	{
		super.activate();
		
		// handle any context change that occurred while the tool was not active
		
		if (fContextChanged)
		{
			// currentDocumentChanged acts only while fActive is set, and when it does it fires its
			// own change event. That is why a pending property change is not fired separately in
			// this case.
			currentDocumentChanged();
		}
		else
		{
			if (fPropertyChanged)
			{
				fireTextToolChangedEvent();
			}
		}
		
		// Both pending flags are cleared after every activation, whichever branch ran.
		fContextChanged = false;
		fPropertyChanged = false;
	}
	
	// utility methods

	/**
	 * Adds a listener to receive events on text changes. This method is for
	 * internal Text Tool use only.
	 */
	protected void addTextToolListener(TextToolListener aListener)
	{
		fTextToolListeners.add(aListener);
		// The most recently created view becomes the one used for printing.
		fCurrentView = aListener;
	}
	
	/**
	 * Removes a listener from receiving events on text changes. This method is
	 * for internal Text Tool use only.
	 */
	protected void removeTextToolListener(TextToolListener aListener)
	{
		fTextToolListeners.remove(aListener);
	}

	/**
	 * Refreshes the text tool display for the current edit context.
	 */
	@Override
	public void setContext(TinaContext aContext)
	{
		super.setContext(aContext);
		
		currentDocumentChanged();
		fireTextToolChangedEvent();
	}
	
	protected void addElementsToReport(List aListOfElements)
	{
		for (Iterator iterator = aListOfElements.iterator(); iterator.hasNext();)
		{
			TinaDocumentElement nextElement = (TinaDocumentElement)iterator.next();
			computeTextForDocumentElement(nextElement);
			// Text is computed before the listener is attached. A later property change then
			// recomputes only that one element's block.
			nextElement.addPropertyChangeListener(this);
		}
	}
	
	protected void removeElementsFromReport(List aListOfElements)
	{
		for (Iterator iterator = aListOfElements.iterator(); iterator.hasNext();)
		{
			// The cast throws ClassCastException if the list holds anything other than
			// TinaDocumentElement.
			PropertyChangeDispatcher nextElement = (TinaDocumentElement)iterator.next();
			nextElement.removePropertyChangeListener(this);
			fDocumentElementTextMap.remove(nextElement);
		}
	}
	
	protected void computeTextForDocumentElement(TinaDocumentElement aDocumentElement)
	{
		StringBuffer textBuffer = new StringBuffer();
		
		// append name of document element
		
		textBuffer.append(aDocumentElement.toString() + "\n");
		
		// append properties of document element
		
		TinaField[] properties = aDocumentElement.getProperties();
		
		for (int i = 0; i < properties.length; i++)
		{
			String propertyLabel = properties[i].getName() + ": ";
			// The label width picks the number of padding tabs, so values line up in a column: 4 -
			// (length + 2) / 8 tabs are added. For example, "Name: " (6 characters) gives (6 + 2)
			// / 8 = 1, so 3 tabs. A label of 30 or more characters gets no tab.
			int labelTabs = (propertyLabel.length() + 2) / 8;		// (+2 just to ensure 1 tab sitting right next to the colon)
			textBuffer.append("\n  " + propertyLabel);
			
			for (int j = 4; j > labelTabs; j--)
			{
				textBuffer.append("\t");
			}
			
			// append text form of property value
			
			String value = (properties[i].getValue() == null ? "" : properties[i].getValue().toString());
			// Character 10 is the line feed. Each line after the first in a multi-line value is
			// indented with four tabs, so "a\nb" becomes "a\n\t\t\t\tb".
			int lineFeedIndex = value.indexOf(10);
			
			while (lineFeedIndex != -1)
			{
				textBuffer.append(value.substring(0, lineFeedIndex + 1));
				textBuffer.append("\t\t\t\t");
				value = value.substring(lineFeedIndex + 1);
				lineFeedIndex = value.indexOf(10);
			}
			
			textBuffer.append(value);
		}	

		// Putting again for the same element replaces its earlier block. Every block ends with a
		// blank line that separates it from the next one.
		fDocumentElementTextMap.put(aDocumentElement, textBuffer.toString() + "\n\n");
	}
	
	protected String getTextReport()
	{
		// Returns null when there is no context or no current document. Callers then show the
		// about box instead of text.
		if ((super.fContext != null) && (fCurrentDocument != null))
		{
			StringBuffer reportBuffer = new StringBuffer();
			Iterator iterator = fDocumentElementTextMap.keySet().iterator();
			
			while (iterator.hasNext())
			{
				String documentElementTextBlock = (String)fDocumentElementTextMap.get(iterator.next());
				
				if (documentElementTextBlock != null)
				{
					reportBuffer.append(documentElementTextBlock);
				}
			}
			
			return reportBuffer.toString();
		}
		else
		{
			return null;
		}
	}
	
	//**************
	// Text Tool Interface Implementation
	//**************

	@Override
	public JComponent getNewView(int aViewNumber)
	{
		return getNewToolView(aViewNumber).getJComponent();
	}

	public TinaToolView getNewToolView(int aViewNumber)
	{
		TextToolView newView = new TextToolView(this);
		addTextToolListener(newView);
		
		return newView;
	}
	
	protected void fireTextToolChangedEvent()
	{
		for (Iterator iterator = fTextToolListeners.iterator(); iterator.hasNext();)
		{
			TextToolListener nextView = (TextToolListener)iterator.next();
			nextView.textToolChanged();
		}
	}
	
	//**************
	// TinaCurrentDocumentListener Implementation
	//**************
	
	@Override
	public void currentDocumentChanged()
	{
		//**************
		// handle the context change now if this tool is active, otherwise,
		// set the context changed flag and handle the context change when this
		// tool is next activated
		//**************
		
		if (super.fActive)
		{
			// if necessary, deregister from former document
			
			if (fCurrentDocument != null)
			{
				// The old document's elements are deregistered before fCurrentDocument is
				// replaced. Otherwise they would keep sending property changes into this tool.
				removeElementsFromReport(fCurrentDocument.getAllChildren(true));
			}
			
			// register with new document
			
			fCurrentDocument = super.fContext.getCurrentDocument();
			
			if (fCurrentDocument != null)
			{
				addElementsToReport(fCurrentDocument.getAllChildren(true));
			}
			
			fireTextToolChangedEvent();
		}
		else
		{
			fContextChanged = true;
		}
	}
	
	//*************
	// PropertyChangeListener Implementation
	//*************

	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		//**************
		// handle the event now if this tool is active, otherwise,
		// set the property changed flag and handle the event when this
		// tool is next activated
		//**************
			
		// respond to the change
		
		if ("Elements".equals(event.getPropertyName()))
		{
			// the set of elements changed
			
			TinaDocumentElement oldElement = (TinaDocumentElement)event.getOldValue();
			TinaDocumentElement newElement = (TinaDocumentElement)event.getNewValue();
			
			if (oldElement != null)
			{
				// Both the old and the new value are elements, and their whole subtree of children
				// is removed or added.
				removeElementsFromReport(oldElement.getAllChildren(true));
			}
			
			if (newElement != null)
			{
				addElementsToReport(newElement.getAllChildren(true));
			}
		}
		else
		{
			// received when a property of an observed element changes
				
			computeTextForDocumentElement((TinaDocumentElement)event.getSource());
		}
		
		// alert listeners of the change
		
		if (super.fActive)
		{
			fireTextToolChangedEvent();
		}
		else
		{
			fPropertyChanged = true;
		}
	}
	
	//*************
	// ToolOrderHint Interface Implementation
	//*************
	
	public int getOrderHint()
	{
		return 4;
	}
	
	//*************
	// BatchTool Implementation
	//*************
	
	/**
	 * Return the set of classes that this tool can act on in a batch
	 * fashion.
	 */
	public Class[] getBatchProcessingClasses()
	{
		return new Class[] {TinaDocumentElement.class, TinaDocument.class};
	}

	/**
	 * Prints the element being processed, then pauses.
	 */
	public void batchProcess(TinaDocumentElement documentElement) {
		try
		{
			if (documentElement instanceof TinaDocument)
			{
				System.out.println("Processing TinaDocument: " + documentElement);
				// Sleeps 3 seconds on the calling thread for each processed item.
				Thread.sleep(3000);
			}
			else if (documentElement instanceof TinaDocumentElement)
			{
				System.out.println("Processing TinaDocumentElement: " + documentElement);
				Thread.sleep(3000);
			}
		}
		catch (InterruptedException iex)
		{
			System.out.println("Oops - we were interrupted :)");
		}
	}

	//*************
	// Printable Implementation
	//*************
	
    /**
     * <p>
     * Prints the page at the specified index into the specified
     * {@link Graphics} context in the specified
     * format.  The zero based index
     * of the requested page is specified by pageIndex.
     * If the requested page does not exist then this method returns
     * NO_SUCH_PAGE; otherwise PAGE_EXISTS is returned.
     * @param graphics the context into which the page is drawn
     * @param pageFormat the size and orientation of the page being drawn
     * @param pageIndex the zero based index of the page to be drawn
     * @return PAGE_EXISTS if the page is rendered successfully
     * or NO_SUCH_PAGE if pageIndex specifies a 
     * non-existent page.
     * @exception PrinterException
     * thrown when the print job is terminated.
     */
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException
	{
		// fCurrentView must be set, so a view must have been created before printing.
		if (pageIndex < fCurrentView.getNumberOfPages(pageFormat))
		{
			// offset the print context so we are viewing the correct page
			
			graphics.translate((int)pageFormat.getImageableX(), (int)pageFormat.getImageableY() - (int)pageFormat.getImageableHeight() * pageIndex);
			
			// print the page
			
			fCurrentView.print(graphics);
			return Printable.PAGE_EXISTS;
		}
		else
		{
			return Printable.NO_SUCH_PAGE;
		}
	}
	
	// main - used for developer testing of this tool
	
	public static void main(String[] args)
	{
		HstAptController aController = new HstAptController();
		aController.addTool(new TextTool());
	}
	
	public static interface TextToolListener extends TinaToolView
	{
		public void textToolChanged();
		public void print(Graphics aPrintContext);
		public int getNumberOfPages(PageFormat aPageFormat);
	}
	
	public static class TextToolView extends JEditorPane implements TextToolListener
	{
		protected JScrollPane fScrollPane;
		protected ToolAboutBox fAbout;
		private final TextTool fTextTool;
		
		public TextToolView(TextTool aTextTool)
		{
			super();
			
			fTextTool = aTextTool;
			// The scroll pane wraps this view, and it is the component handed out by
			// getJComponent.
			fScrollPane = new JScrollPane(this);
			fAbout = new ToolAboutBox(aTextTool.getToolName(), aTextTool.getToolVersion());
			setFont(Font.decode("Courier-PLAIN-12"));
			setEditable(false);
			// Fills the view at once, so a view created without a document shows the about box.
			textToolChanged();
		}
		
		public JComponent getJComponent()
		{
			return fScrollPane;
		}

		public void textToolChanged()
		{
			if (fTextTool.fCurrentDocument == null)
			{
				fScrollPane.setViewportView(fAbout);
			}
			else
			{
				Point viewPosition = fScrollPane.getViewport().getViewPosition();
				fScrollPane.setViewportView(this);
				setText(fTextTool.getTextReport());
	
				// restore the scroll position after replacing the text
				
				fScrollPane.getViewport().setViewPosition(viewPosition);
			}
		}

		public int getNumberOfPages(PageFormat aPageFormat)
		{
			if (fTextTool.fCurrentDocument == null)
			{
				return 0;
			}
			else
			{
				// For example, 1500 / 648 = 2.31 gives 3 pages. With no document there are 0
				// pages, so print returns NO_SUCH_PAGE.
				return (int)Math.ceil((getBounds().getHeight() / aPageFormat.getImageableHeight()));
			}
		}
	}
}
