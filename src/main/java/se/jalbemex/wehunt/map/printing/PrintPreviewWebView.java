/*
 * WebView that sets its initial zoom so a page laid out REFERENCE_WIDTH wide fills the view's
 * current width.
 */
package se.jalbemex.wehunt.map.printing;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.briririx.connect.utils.HLog;

public class PrintPreviewWebView extends WebView
{
	public final static int REFERENCE_WIDTH = 600;
	
	public PrintPreviewWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onSizeChanged(int w, int h, int ow, int oh)
	{
		// A zero width is skipped so no 0% scale is set; for example, w = 1080 gives 1080 / 600 *
		// 100 = 180.
		if (w != 0)
		{
			HLog.d("PrintPreview", "w: " + w + ", h: " + h + ", ow: " + ow + ", oh: " + oh);

			double scale = (double)w / (double)REFERENCE_WIDTH;

			setInitialScale(Double.valueOf(scale * 100).intValue());
		}

		super.onSizeChanged(w, h, ow, oh);
	}
}
