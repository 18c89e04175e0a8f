/*
 * Supplies shared pieces for proposal summary PDFs: fallback-guarded type, title and id strings,
 * and an investigators section written into an iText Document. Subclasses provide getProposalId
 * and the per-investigator row writer; addInvestigators builds a three-column table, then sends
 * the principal investigator and each co-investigator, in that order, through that abstract
 * writer. The string overload of insertInvestigator adds exactly three cells, so a subclass that
 * calls it once per investigator keeps each row aligned with the three headers.
 */
package edu.belsavel.apt.view.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;

import edu.belsavel.apt.model.CoInvestigator;
import edu.belsavel.apt.model.Investigator;
import edu.belsavel.apt.model.PrincipalInvestigator;
import edu.belsavel.apt.model.ProposalInformation;
import edu.belsavel.apt.model.ProposalSpecification;

import java.util.List;
import java.util.Vector;

/**
 * Provides only instance-level utility functions, for use by users of this class (typically subclasses).
 */
public abstract class ProposalSummaryReportCreator<T extends ProposalSpecification> {

	public static final String MISSING_TITLE = "<Title>";
	public static final String MISSING_ID = "<ID>";

	protected final String getType(ProposalSpecification proposal) {
		String proposalTypeName = null;
		if (proposal != null) {
			proposalTypeName = proposal.getProposalType();
		}
		// A null proposal leaves the name null, so ensureContent receives it together with the "?"
		// fallback.
		return ITextUtilities.ensureContent(proposalTypeName, "?");
	}

	protected final String getTitle(ProposalSpecification proposal) {
		String title = null;
		if (proposal != null) {
			ProposalInformation proposalInfo = proposal.getProposalInformation();
			if (proposalInfo != null) {
				title = proposalInfo.getTitle();
			}
		}
		return ITextUtilities.ensureContent(title, MISSING_TITLE);
	}

	protected final String getProposalIdString(T proposal) {
		return ITextUtilities.ensureContent(getProposalId(proposal), MISSING_ID);
	}

	protected abstract String getProposalId(T proposal);

	// Adds an "INVESTIGATORS" label and a table with the name, institution and e-mail
	// of the principal investigator and the co-investigators to the document.
	protected final void addInvestigators(ProposalSpecification proposal, Document document) throws DocumentException {
		if (document == null) {
			return;
		}

		// A blank paragraph puts space between earlier content and the INVESTIGATORS label.
		document.add(new Paragraph(" "));

		PdfPTable table = new PdfPTable(1);
		table.addCell(CustomPdfPCellCreator.NORMAL_CELL_CREATOR.bold("INVESTIGATORS"));
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		document.add(table);

		// Relative widths out of 51: Name and Institution get about 37% each and E-Mail about 25%
		// of the full-width table.
		int[] widths1 = new int[] { 19, 19, 13 };
		table = new PdfPTable(3);
		table.setWidthPercentage(100);
		table.setWidths(widths1);
		// The first row, the three column labels, is marked as a header so it repeats if the table
		// breaks across pages.
		table.setHeaderRows(1);

		table.addCell(CustomPdfPCellCreator.NORMAL_CELL_CREATOR.custom("Name", true, true, true, ""));
		table.addCell(CustomPdfPCellCreator.NORMAL_CELL_CREATOR.custom("Institution", true, true, true, ""));
		table.addCell(CustomPdfPCellCreator.NORMAL_CELL_CREATOR.custom("E-Mail", true, true, true, ""));

		// The principal investigator row is written before any co-investigator rows.
		insertPrincipalInvestigator(proposal, table);
		insertCoInvestigators(proposal, table);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		document.add(table);
	}

	private final void insertCoInvestigators(ProposalSpecification proposal, PdfPTable table) {
		if (proposal == null) return; 
		ProposalInformation proposalInfo = proposal.getProposalInformation();
		if (proposalInfo == null) return;
		List coInvestigators = proposalInfo.getCoInvestigators();
		if (coInvestigators == null) return;
		// Elements are cast to CoInvestigator one by one, so a list holding any other type throws
		// ClassCastException partway through, after earlier rows were added.
		List list = new Vector(coInvestigators);
		for (int pos = 0; pos < list.size(); pos++) {
			insertInvestigator((CoInvestigator)list.get(pos), table);
		}
	}

	protected abstract void insertInvestigator(Investigator investigator, PdfPTable table);
	
	private final void insertPrincipalInvestigator(ProposalSpecification proposal, PdfPTable table) {
		ProposalInformation proposalInfo = null;
		if (proposal != null) {
			proposalInfo = proposal.getProposalInformation();
		}
		PrincipalInvestigator investigator = null;
		if (proposalInfo != null) {
			investigator = proposalInfo.getPrincipalInvestigator();
		}
		// The investigator may be null when the proposal or its information is missing, so
		// subclass implementations must accept null.
		insertInvestigator(investigator, table);
	}

	protected final void insertInvestigator(String name, String institution, String email, PdfPTable table, boolean generateEmail) {
		if (table == null) return;
		// Null name becomes "?" while institution and email become empty, so all three cells are
		// always added and the row stays complete.
		if (name == null) { name = "?"; }
		if (institution == null) { institution = ""; }
		if (email == null) { email = ""; }		
		table.addCell(CustomPdfPCellCreator.NORMAL_CELL_CREATOR.custom(name, true, generateEmail, false, ""));
		table.addCell(CustomPdfPCellCreator.NORMAL_CELL_CREATOR.custom(institution, true, generateEmail, false, ""));
		table.addCell(CustomPdfPCellCreator.NORMAL_CELL_CREATOR.custom(email, true, generateEmail, false, ""));
	}

	// Appends separator to mainString if mainString is non-empty, then appends appendage
	// if it is non-null.  If mainString is null but appendage is not, mainString is treated
	// as empty.  A null separator is treated as the empty string.
	protected final String appendString(String mainString, String appendage, String separator) {
		// Examples: ("a","b",", ") gives "a, b"; (null,"b",", ") gives "b"; ("","b",", ") gives
		// "b"; ("a",null,", ") gives "a, " with a trailing separator; (null,null,x) gives null.
		String ret = mainString;
		if (separator == null) { separator = ""; }
		if (ret == null && appendage != null) { ret = ""; }
		if (ret != null && ret.length() > 0) {
			ret += separator;
		}
		if (appendage != null) {
			ret += appendage;
		}
		return ret;
	}

}
