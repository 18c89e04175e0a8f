package edu.belsavel.apt.view.pdf;

import com.lowagie.text.pdf.PdfPCell;

import edu.belsavel.apt.model.NumberedTarget;
import edu.belsavel.apt.model.Target;
import edu.belsavel.apt.model.TargetGroup;

/**
 * Formats target names and numbers into PDF table cells.
 *
 */
public class TargetsReportCreator {

	/**
	 * Builds a PdfPCell containing the target's name, prefixed with "Group " for target groups.
	 * An empty cell is built if the target is null.
	 * @return Returns a Pdf table cell containing the target name.
	 */
	protected PdfPCell formatName(Target target) {
		String nameString = "";
		// instanceof is false for null, so a null target gets no prefix.
		String prependage = target instanceof TargetGroup ? "Group " : "";
		PdfPCell result = null;
		if (target != null) {
			// A null name is concatenated as the text "null".
			nameString = prependage + target.getName();
			result = ITextUtilities.formatString(nameString, "", "", "");
		}
		else {
			result = ITextUtilities.formatString("", "", "", "");
		}
		return result;
	}

	/**
	 * Builds a PdfPCell containing the target's number.  Or "?" if it has no number.
	 * The number is put in a tiny cell and enclosed in parentheses.
	 *
	 * @return Returns a Pdf table cell containing the target number.
	 */
	protected final PdfPCell formatNumber(NumberedTarget target) {
		// A null target or a null number both give "(?)". Number 7 gives "(7)".
		final String noNumberString = "?".intern();
		String numberString = noNumberString;
		if (target != null) {
			Integer num = target.getNumber();
			if (num != null) {
				numberString = num.toString();
			}
		}
		return CustomPdfPCellCreator.TINY_CELL_CREATOR.plain("(" + numberString + ")");
	}

}
