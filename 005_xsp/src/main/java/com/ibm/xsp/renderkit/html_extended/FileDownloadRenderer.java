package com.ibm.xsp.renderkit.html_extended;

import com.ibm.xsp.component.xp.XspFileDownload;
import com.ibm.xsp.model.FileRowData;
import com.ibm.xsp.util.FacesUtil;

import java.io.IOException;
import java.util.Iterator;

import javax.faces.component.UIColumn;
import javax.faces.component.UIComponent;
import javax.faces.component.UIData;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.render.Renderer;

/**
 * Renders the files attached to a document as a table, one row per file. The declared columns
 * (a link to the file, a delete link) make the cells of a row; without columns a row holds the
 * file name as a link to the file, or as plain text when the control is disabled.
 */
public class FileDownloadRenderer extends Renderer {

	@Override
	public boolean getRendersChildren() {
		return true;
	}

	@Override
	public void encodeBegin(FacesContext context, UIComponent component) throws IOException {
		ResponseWriter w = context.getResponseWriter();
		w.startElement("table", component); //$NON-NLS-1$
		// The id is always written, whether or not the author named the control.
		w.writeAttribute("id", component.getClientId(context), "id"); //$NON-NLS-1$ //$NON-NLS-2$
		w.startElement("tbody", component); //$NON-NLS-1$
	}

	@Override
	public void encodeChildren(FacesContext context, UIComponent component) throws IOException {
		ResponseWriter w = context.getResponseWriter();
		UIData data = (UIData)component;
		// Any column child counts, rendered or not, so columns that are all hidden give empty
		// rows.
		boolean columns = hasColumns(component);
		int first = data.getFirst();
		int rows = data.getRows();
		// When rows is 0, every row from first on is written. With first=5 and rows=10, indexes 5
		// to 14 are tried, stopping early at the first missing row.
		for(int i=first; rows==0 || i<first+rows; i++) {
			// Setting the index makes this row's data current for the column children rendered
			// below.
			data.setRowIndex(i);
			if(!data.isRowAvailable()) {
				break;
			}
			w.startElement("tr", component); //$NON-NLS-1$
			if(columns) {
				for(Iterator<?> it=component.getChildren().iterator(); it.hasNext(); ) {
					UIComponent c = (UIComponent)it.next();
					if(c instanceof UIColumn && c.isRendered()) {
						w.startElement("td", c); //$NON-NLS-1$
						FacesUtil.renderChildren(context, c);
						w.endElement("td"); //$NON-NLS-1$
					}
				}
			} else {
				w.startElement("td", component); //$NON-NLS-1$
				writeFile(context, w, component, data.getRowData());
				w.endElement("td"); //$NON-NLS-1$
			}
			w.endElement("tr"); //$NON-NLS-1$
		}
		// The row index is reset to -1 after the loop, including after the break, so no row stays
		// current.
		data.setRowIndex(-1);
	}

	@Override
	public void encodeEnd(FacesContext context, UIComponent component) throws IOException {
		ResponseWriter w = context.getResponseWriter();
		w.endElement("tbody"); //$NON-NLS-1$
		w.endElement("table"); //$NON-NLS-1$
	}

	private static boolean hasColumns(UIComponent component) {
		for(Iterator<?> it=component.getChildren().iterator(); it.hasNext(); ) {
			if(it.next() instanceof UIColumn) {
				return true;
			}
		}
		return false;
	}

	/** The name of the file, linked to its URL unless the control is disabled. */
	private static void writeFile(FacesContext context, ResponseWriter w, UIComponent component, Object row) throws IOException {
		// The name is read through the property resolver, so a bean or a map row both work. A null
		// name gives empty link text.
		Object name = context.getApplication().getPropertyResolver().getValue(row, "name"); //$NON-NLS-1$
		// Rows that are not FileRowData have no link and show only the name.
		String href = (row instanceof FileRowData) ? ((FileRowData)row).getHref() : null;
		boolean disabled = (component instanceof XspFileDownload) && ((XspFileDownload)component).isDisabled();
		if(href!=null && !disabled) {
			// The same characters as the file download link escapes, so they stay in the file name
			href = href.replace("%","%25").replace("+","%2b").replace("#","%23"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			w.startElement("a", component); //$NON-NLS-1$
			RenderUtil.writeLinkAttribute(context, w, href);
			w.writeText(name!=null ? name : "", null); //$NON-NLS-1$
			w.endElement("a"); //$NON-NLS-1$
		} else if(name!=null) {
			w.writeText(name, null);
		}
	}
}
