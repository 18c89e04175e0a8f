package edu.belsavel.apt.view.pdf;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.TinaField;

import gov.nasa.gsfc.util.MessageLogger;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.IntSupplier;
import java.util.stream.IntStream;

/**
 * Class for building PDF tables from the TinaDocumentElement instances of a parent object,
 * one element per row and one property per column.
 *
 */
public abstract class TdesInRowsReportCreator<T, U extends TinaDocumentElement> {

	/**
	 * A BiFunction accepts a TinaField and the String generated so far for it, and returns the
	 * transformed String.  COLUMN_NAME transforms apply to column headers, VALUE_STRING transforms
	 * to cell values.
	 */
	public static enum TransformType { COLUMN_NAME, VALUE_STRING };

	/**
	 * Transforms of each type run in the order they were added, each receiving the previous one's
	 * output.
	 */
	Multimap<TransformType, BiFunction<TinaField, String, String>> fTransforms;

	protected TdesInRowsReportCreator() {
		this(ArrayListMultimap.create());
	}

	protected TdesInRowsReportCreator(Multimap<TransformType, BiFunction<TinaField, String, String>> transforms) {
		// The given multimap is stored as is, not copied.
		fTransforms = transforms;
	}

	public TdesInRowsReportCreator<T, U> withTransform(TransformType type, BiFunction<TinaField, String, String> transform) {
		// The map is copied, so the receiver and any earlier creator keep their own transforms.
		Multimap<TransformType, BiFunction<TinaField, String, String>> newTransforms = ArrayListMultimap.create(fTransforms);
		newTransforms.put(type, transform);
		return newInstance(newTransforms);
	}
	
	protected abstract TdesInRowsReportCreator<T, U> newInstance(Multimap<TransformType, BiFunction<TinaField, String, String>> transforms);

	public String getDefaultSectionLabel() {
		// Subclasses that rely on the three-argument createReport must override this.
		throw new UnsupportedOperationException();
	}

	protected abstract List<U> getElements(T que);
	
	protected TinaField[] getElementPropertiesForReport(U tde) {
		return tde.getProperties();
	}

	/**
	 * The index in text appearing in the first column header of the element properties table.
	 * @return the first column header
	 */
	public String getFirstColumnHeader(T que) {
		return "#";
	}

	public final Element createReport(PdfContentByte cb, T que, float width) throws DocumentException {
		return createReport(cb, que, width, getDefaultSectionLabel());
	}

	public Element createReport(PdfContentByte cb, T que, float width, String sectionLabel) throws DocumentException {
		// The default supplier numbers rows 1, 2, 3, ..., starting fresh on every call.
		return createReport(cb, que, width, sectionLabel, IntStream.range(1, Integer.MAX_VALUE).iterator()::nextInt);
	}
	
	public final Element createReport(PdfContentByte cb, T que, float width, String sectionLabel, IntSupplier indexSupplier) throws DocumentException {
		PdfPTable elementTable = null;
		PdfPTable outerTable = new PdfPTable(1);

		List<U> que_tdes = getElements(que);
		// Returns null when there are no elements, so callers must handle a null Element.
		if (que_tdes != null && !que_tdes.isEmpty()) {
			outerTable.addCell(formatTdeProperties(que_tdes, getFirstColumnHeader(que), indexSupplier));
			elementTable = ITextUtilities.makeInfoBox(cb, width, sectionLabel, new PdfPCell(outerTable));
		}
		return elementTable;
	}

	private final PdfPCell formatTdeProperties(List<U> elements, String firstColumnHeader, IntSupplier indexSupplier) {
		// This one-column table is only returned for an empty list, which createReport never
		// passes.
		PdfPTable r_table = new PdfPTable(1);

		boolean first = true;
		int nbrTdeProperties = 0;

		for (TinaDocumentElement element : elements) {
			TinaField[] tdeProperties = getElementPropertiesForReport((U) element);

			if (first) {
				// The column count is fixed by the first element. Later elements with a different
				// property count are still written but are only warned about.
				nbrTdeProperties = tdeProperties.length;
				// Create the column header table and add a row which is:
				// (firstColumnHeader, <Property 1 name>, <Property 2 name>, ...)
				r_table = new PdfPTable(nbrTdeProperties+1);
				r_table.setHeaderRows(1);
				PdfPCell cell;
				cell = CustomPdfPCellCreator.TINY_CELL_CREATOR.bold(firstColumnHeader);
				cell.setBorder(Rectangle.BOTTOM);
				r_table.addCell(cell);

				for (TinaField property : tdeProperties ) {
					String propertyName = getFieldColumnName(property);
					cell = CustomPdfPCellCreator.TINY_CELL_CREATOR.bold(propertyName);
					cell.setBorder(Rectangle.BOTTOM);
					r_table.addCell(cell);
				}
			}

			if (tdeProperties.length != nbrTdeProperties) {
				MessageLogger.getInstance().writeWarning(this, "Mixed elements with different properties will not render properly in the pdf.");
			}

			// Write the row.  The first element is the index, same as the header.
			String idxNbr = "" + indexSupplier.getAsInt();
			r_table.addCell(CustomPdfPCellCreator.TINY_CELL_CREATOR.plain(idxNbr));

			for (TinaField property : tdeProperties ) {
				String valueString = getFieldValueString(property);
				r_table.addCell(CustomPdfPCellCreator.TINY_CELL_CREATOR.plain(valueString));
			}

			first = false;
		}

		// Wrap the table, header cells included, in a single cell.
		return new PdfPCell(r_table);
	}

	protected String getFieldColumnName(TinaField tf) {
		String name = tf.getName();
		for (BiFunction<TinaField, String, String> transform : fTransforms.get(TransformType.COLUMN_NAME)) {
			// Transforms chain: with t1 added before t2, the header is t2(tf, t1(tf, name)).
			name = transform.apply(tf, name);
		}
		return name;
	}
	
	protected String getFieldValueString(TinaField tf) {
		String value = "";
		// A null value becomes "" before any transform sees it.
		if (tf.getValue() != null) {
			value = tf.getValue().toString();
		}
		for (BiFunction<TinaField, String, String> transform : fTransforms.get(TransformType.VALUE_STRING)) {
			value = transform.apply(tf, value);
		}
		return value;
	}

}
