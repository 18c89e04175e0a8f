/*
 * Renders a collection of TinaField values as a nested table wrapped in one PdfPCell, with one
 * column per field, bold bottom-bordered names in a header row and values in the row below. The
 * array and element overloads convert their input and delegate to the collection version.
 */
package edu.belsavel.apt.view.pdf;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;

import java.util.Arrays;
import java.util.Collection;

public class TdePropertyReportCreator {

	public static PdfPCell formatProperties(TinaField[] fields) {
		return formatProperties(Arrays.asList(fields));
	}

	protected static PdfPCell formatTdeProperties(TinaDocumentElement que) {
		return formatProperties(que.getProperties());
	}

	public static PdfPCell formatProperties(Collection<TinaField> fields) {

		// An empty collection returns an empty cell, so no zero-column table is created.
		if (fields.isEmpty()) { return new PdfPCell(); }
		PdfPTable table = new PdfPTable(fields.size());
		table.setHeaderRows(1);

		// Create the column headers
		for (TinaField property : fields) {
			PdfPCell cell = CustomPdfPCellCreator.TINY_CELL_CREATOR.bold(property.getName());
			cell.setBorder(Rectangle.BOTTOM);
			table.addCell(cell);
		}
		for (TinaField property : fields) {
			// A null value renders as an empty cell, keeping the value row aligned with the
			// headers.
			String valueString = "";
			if (property.getValue() != null) {
				// TODO: This does not look like normal code. What about units?
				valueString = property.getValue().toString();
			}
			table.addCell(CustomPdfPCellCreator.TINY_CELL_CREATOR.plain(valueString));
		}

		return new PdfPCell(table);
	}

}
