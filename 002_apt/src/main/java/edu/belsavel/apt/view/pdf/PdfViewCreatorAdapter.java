package edu.belsavel.apt.view.pdf;

import com.google.common.base.Preconditions;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import edu.belsavel.apt.model.PrincipalInvestigator;
import edu.belsavel.apt.model.ProposalInformation;
import edu.belsavel.apt.model.ProposalSpecification;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * An abstract class that provides some utility methods for classes implementing the PdfViewCreator interface.
 *
 */
public abstract class PdfViewCreatorAdapter implements PdfViewCreator {

	final static protected String CONTENT_BOX_NAME = "art";

	// The ProposalSpecification on which this view creator operates.
	protected final ProposalSpecification fProposalSpec;

	/**
	 * A null spec fails here, so fProposalSpec is never null after construction; the assert in
	 * getProposalSpec relies on this.
	 */
	public PdfViewCreatorAdapter(ProposalSpecification proposalSpec) {
		Preconditions.checkNotNull(proposalSpec);
		this.fProposalSpec = proposalSpec;
	}

	/**
	 * Convenience function.  Inserts a content String into a PdfPTable using a PdfPCell that is
	 * formatted according to the values set up by the caller for the table's default cell.
	 * If the passed in String is null, then a single space is inserted instead.
	 * If the table is null, then this method does nothing.
	 *
	 * @param table The table in to which to insert the contentString
	 * @param contentString The content for the new cell
	 */
	protected final void addDefaultCellToTable(PdfPTable table, String contentString) throws BadElementException {
		if (table == null) { return; }
		// Unlike addCellToTable, a null here becomes a single space, not an empty string.
		if (contentString == null) { contentString = " "; }
		table.addCell(makeDefaultCell(table, contentString));
	}

	/**
	 * Copies only border and padding from the table's default cell. Its alignment and minimum
	 * height are not carried over.
	 */
	protected static PdfPCell makeDefaultCell(PdfPTable table, String text) {
		PdfPCell cell = new PdfPCell(new Paragraph(text, getDefaultCellFont()));
		setDefaultCellProperties(table, cell);
		return cell;
	}

	/**
	 * Only the border and the four paddings are copied. Callers that also need the default cell's
	 * minimum height or alignment set those themselves.
	 */
	protected static void setDefaultCellProperties(PdfPTable table, PdfPCell cell) {
		PdfPCell defaultCell = table.getDefaultCell();
		cell.setBorder(defaultCell.getBorder());
		cell.setPaddingBottom(defaultCell.getPaddingBottom());
		cell.setPaddingTop(defaultCell.getPaddingTop());
		cell.setPaddingLeft(defaultCell.getPaddingLeft());
		cell.setPaddingRight(defaultCell.getPaddingRight());
	}

	/**
	 * A new Font is built on every call, so changing one cell's font never affects another cell.
	 */
	protected static Font getDefaultCellFont() {
		return new Font(Font.TIMES_ROMAN, 11f);
	}

	// Adds a cell with the specified alignment to the table, copying the border and
	// padding of the table's default cell.  This is done by hand crafting a new PdfPCell,
	// and adding it to the table directly, so the table's default cell is left unchanged.
	protected final void addDefaultCellToTable(PdfPTable table, String contentString, int alignment) throws BadElementException {
		if (table == null) { return; }
		if (contentString == null) { contentString = " "; }

		PdfPCell cell = new PdfPCell(new Paragraph(contentString, getDefaultCellFont()));
		cell.setHorizontalAlignment(alignment);
		setDefaultCellProperties(table, cell);
		table.addCell(cell);
	}

	// Wraps and adds the specified contentString to the specified table, if the passed
	// in table is not null, using the default cell font and the border, padding and
	// minimum height of the table's default cell.
	// A null contentString is replaced by an empty string.
	protected final void addCellToTable(PdfPTable table, String contentString, int alignment) throws DocumentException {
		if (table != null) {
			if (contentString == null) {
				contentString = "";
			}
			Paragraph paragraph = new Paragraph(contentString, getDefaultCellFont());
			PdfPCell cell = new PdfPCell(paragraph);
			cell.setHorizontalAlignment(alignment);
			setDefaultCellProperties(table, cell);
			// Only this variant also copies the default cell's minimum height, so rows built by
			// addLineToTable keep the table's row height.
			cell.setMinimumHeight(table.getDefaultCell().getMinimumHeight());
			table.addCell(cell);
		}
	}

	// Wraps and adds the specified labelString to the specified table in one call to
	// addCellToTable.  Similarly the valueString.
	// If either parameter is null, that entry is filled with an empty string.
	// If the table is null, then this method does nothing.
	protected final void addLineToTable(PdfPTable table, String labelString, String valueString) throws DocumentException {
		// Label right-aligned, value left-aligned. In a two-column table each call fills exactly
		// one row.
		addCellToTable(table, labelString, Element.ALIGN_RIGHT);
		addCellToTable(table, valueString, Element.ALIGN_LEFT);
	}

	/**
	 * Get the short name of the Principal Investigator.
	 * @return the short name or "&lt;PI NAME&gt;" if it is missing
	 */
	protected String getPIName() {
		String name = null;
		ProposalSpecification ps = getProposalSpec();
		if (ps != null) {
			ProposalInformation proposalInfo = ps.getProposalInformation();
			if (proposalInfo != null) {
				PrincipalInvestigator pi = proposalInfo.getPrincipalInvestigator();
				if (pi != null) {
					name = pi.getShortName();
				}
			}
		}
		// An empty short name is treated the same as a missing one.
		if (name == null || name.length() == 0) {
			name = "<PI NAME>";
		}
		return name;
	}

	/**
	 * @return the Proposal Title
	 */
	protected String getProposalTitle() {
		String title = null;
		ProposalSpecification ps = getProposalSpec();
		if (ps != null) {
			ProposalInformation proposalInfo = ps.getProposalInformation();
			if (proposalInfo != null) {
				title = proposalInfo.getTitle();
			}
		}

		// An empty title falls back to the placeholder, like a missing one.
		if (title == null || title.length() == 0) {
			title = "<TITLE>";
		}
		return title;
	}


	/**
	 * Adds the Proposal Title and PI name to the meta-data of the PDF Document.
	 * @param document the PDF Document.
	 */
	protected final void addMetaDataToPDF(Document document) {
		if (document != null) {
			String name = getPIName();
			String title = getProposalTitle();
			document.addAuthor(name);
			document.addTitle(title);
		}
	}

	/**
	 * Adds the Proposal Title to the top of the Document.
	 * @param document the PDF Document.
	 */
	protected final void addTitleToPDF(Document document) throws DocumentException {
		String title = getProposalTitle();
		// The leading newline and the two trailing newlines put blank lines above and below the
		// title.
		String titleString = "\n" + title + "\n\n";
		Paragraph titleParagraph = new Paragraph(new Chunk(titleString, new Font(Font.TIMES_ROMAN, 20, Font.BOLD)));
		titleParagraph.setAlignment(Element.ALIGN_JUSTIFY);
		// A leading of 20 matches the 20pt title font.
		titleParagraph.setLeading(20);
		document.add(titleParagraph);
	}

	protected ProposalSpecification getProposalSpec() {
		assert fProposalSpec != null;
		return fProposalSpec;
	}

	/**
	 * Adds a bold 16pt heading surrounded by blank lines, then the text as a justified 12pt
	 * paragraph with leading 15.
	 */
	protected static void abstractLike(Document document, String parName, String parString) throws DocumentException {
		Paragraph title = new Paragraph(12, "\n\n" + parName + "\n\n", new Font(Font.TIMES_ROMAN, 16, Font.BOLD));
		document.add(title);

		Paragraph paragraph = new Paragraph(15, parString, new Font(Font.TIMES_ROMAN, 12));
		paragraph.setAlignment(Element.ALIGN_JUSTIFY);
		document.add(paragraph);
	}

	// Builds a Phrase from str that fits within colWidth.  If str is too wide, the
	// longest prefix that still fits together with the continuance string is found
	// by bisection, and that prefix plus continuance is returned.
	public static Phrase convertStringToPhrase(String str, float colWidth, String continuance) {
		// A null string or a non-positive width yields an empty Phrase.
		if (str == null || colWidth <= 0.0F) {
			return new Phrase();
		}
		Phrase phrase = new Phrase(str);
		// Widths are measured with the font of a new Phrase. The comparison is strict, so a string
		// exactly colWidth wide is still shortened.
		if (ColumnText.getWidth(phrase) < colWidth) {
			return phrase;
		}
		// Invariant: the prefix of length infendpt plus continuance fits, and the prefix of length
		// supendpt does not. Example: with length 40 the first probe is 20; if that fits, the next
		// is 30, otherwise 10. The loop stops once the gap to supendpt is under 2.
		int supendpt = str.length();	// near endpt of unsafe zone
		int infendpt = 0;				// near endpt of safe zone
		int mntpt = supendpt / 2;		// in between the two endpts.
		String tstr;
		while (true) {
			tstr = str.substring(0, mntpt);
			tstr += continuance;
			Phrase tphrase = new Phrase(tstr);
			if (ColumnText.getWidth(tphrase) < colWidth) {
				if ((supendpt - mntpt) < 2) {
					return tphrase;
				}
				infendpt = mntpt;
				mntpt = (infendpt + supendpt) / 2;
			}
			else {
				// string is too wide
				if ((supendpt - mntpt) < 2) {
					// If no non-empty prefix fits together with continuance, the result is empty
					// rather than continuance alone.
					if (infendpt == 0) {
						return new Phrase();
					}
					String outstr = str.substring(0, infendpt) + continuance;
					return new Phrase(outstr);
				}
				supendpt = mntpt;
				mntpt = infendpt + (supendpt - infendpt) / 2;
			}
			assert infendpt <= mntpt;
			assert supendpt >= mntpt;
		}

	}

	/**
	 * The result can be up to maxLen + 3 characters long because "..." is appended. For example,
	 * ("abcdef", 4) gives "abcd...". A negative maxLen makes substring throw.
	 */
	public static String limitStringLength(String in, int maxLen) {
		if (in == null) {return null;}
		if (in.length() > maxLen) {
			return in.substring(0, maxLen) + "...";
		}
		else {
			return in;
		}
	}

	protected static boolean hasGoodPath(File testie) {
		boolean retValue = true;
		// Only checks that a path string exists and is non-empty. Whether the file exists is not
		// checked.
		if (testie == null || testie.getAbsolutePath() == null || testie.getAbsolutePath().length() <= 0) {
			retValue = false;
		}
		return retValue;
	}

	public static Date getCurrentDate() {
		// When the system property test.phonyDate is "true", a fixed instant is returned so
		// generated output does not vary between runs.
		if (Boolean.valueOf(System.getProperty("test.phonyDate", "false"))) {
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set(1974, Calendar.SEPTEMBER, 4, 1, 0, 0);
			cal.setTimeZone(TimeZone.getTimeZone("US/Eastern"));
			return cal.getTime();
		} else {
			return new Date();
		}
	}

}
