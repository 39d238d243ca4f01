/*
 * Builds a RelativeLayout row that shows a message beside a looping loading animation. It inflates
 * its own layout into itself, sets the given text and uses Glide to play a GIF in the image view.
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

public class MessageViewWithSpinner extends RelativeLayout{
    public final TextView messageView;
    public ImageView spinnerView = null;

    public MessageViewWithSpinner(Context context, int resource, String message){
        this(context, null, resource, message);
    }

    public MessageViewWithSpinner(Context context, AttributeSet attrs, int resource, String message){
        this(context, attrs, 0, resource, message);
    }

    public MessageViewWithSpinner(Context context, AttributeSet attrs, int defStyle, int resource, String message){
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.recursive_region_button, this);

        // The resource argument becomes this view's id, not a layout; the shorter constructors
        // pass it through unchanged.
        setId(resource);

        messageView = (TextView) findViewById(R.id.title);
        messageView.setText(message);

        spinnerView = (ImageView) findViewById(R.id.animatingimage);

        // asGif makes Glide decode the drawable as an animated GIF, so the spinner moves.
        Glide.with(this).asGif().load(R.drawable.loading_animation).into(spinnerView);
    }

}
