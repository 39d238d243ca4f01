package se.jalbemex.wehunt.map.printing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;

/**
 * The PDF viewer's page view (R.id.pdfview in activity_pdf_viewer): shows the opened printout
 * through the Radaee renderer.
 */
public class PrintPreviewAndroidPDFView extends View
{
	public Document document;

	public PrintPreviewAndroidPDFView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void open(Document document)
	{
		this.document = document;
		invalidate();
	}
}
