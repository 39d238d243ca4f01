/*
 * Builds a RelativeLayout that shows an error message next to an animated progress indicator. The
 * two shorter constructors chain into the five-argument one. That constructor inflates view_error
 * into this layout, assigns the given id, sets the message text and starts the GIF spinner.
 */
package se.jalbemex.wehunt.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import se.jalbemex.wehunt.R;

public class ErrorViewWithSpinner extends RelativeLayout {
    public final TextView messageView;
    public ImageView spinnerView = null;

    public ErrorViewWithSpinner(Context context, int id, String text) {
        // No attributes and default style 0, reached through the next constructor.
        this(context, null, id, text);
    }

    public ErrorViewWithSpinner(Context context, AttributeSet attrs, int id, String text) {
        this(context, attrs, 0, id, text);
    }

    public ErrorViewWithSpinner(Context context, AttributeSet attrs, int defStyleAttr, int id, String text) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's views directly to this view.
        inflater.inflate(R.layout.view_error, this);
        // The caller-supplied id lets other code find this view within its parent.
        this.setId(id);

        messageView = this.findViewById(R.id.error_message);
        messageView.setText(text);

        spinnerView = this.findViewById(R.id.progress_bar);
        // Glide decodes the drawable as an animated GIF into the spinner, with the request tied to
        // this view.
        Glide.with(this).asGif().load(R.drawable.wehunt_progress).into(spinnerView);
    }
}
