/*
 * Progress dialog that shows an animated radar GIF in a custom layout, with an optional title and
 * message. It wraps an AlertDialog built in the constructor and forwards show, cancel, dismiss,
 * button and listener calls to it, so it can be used wherever a DialogInterface is expected.
 */
package se.jalbemex.wehunt.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import se.jalbemex.wehunt.R;

public class RadarProgressDialog implements DialogInterface {
    /**
     * Inflated layout holding the spinner image and the title and message views; kept so setTitle
     * and setMessage can look them up later.
     */
    public View view;
    public AlertDialog dialog;

    public RadarProgressDialog(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        view = inflater.inflate(R.layout.radar_progress_dialog, null);
        ImageView imageView = (ImageView)view.findViewById(R.id.progress_spinner);
        // Glide decodes the GIF and plays its animation in the spinner view.
        Glide.with(context).asGif().load(R.drawable.progress_radar).into(imageView);
        builder.setView(view);
        dialog = builder.create();
    }

    public void setOnCancelListener(OnCancelListener onCancelListener)
    {
        dialog.setOnCancelListener(onCancelListener);
    }

    public void setCancelable(boolean cancelable)
    {
        dialog.setCancelable(cancelable);
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside)
    {
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
    }

    public void setTitle(CharSequence title)
    {
        TextView tv = (TextView)view.findViewById(R.id.progress_dialog_title);
        tv.setText(title);
        // Visibility is forced on here whatever its initial state in the layout, and it is never
        // turned off again.
        tv.setVisibility(View.VISIBLE);
    }

    public void setMessage(CharSequence message)
    {
        TextView tv = (TextView)view.findViewById(R.id.progress_dialog_message);
        tv.setText(message);
        tv.setVisibility(View.VISIBLE);
    }

    public boolean isShowing()
    {
        return dialog.isShowing();
    }

    public void show()
    {
        dialog.show();
    }

    @Override
    public void cancel()
    {
        dialog.cancel();
    }

    @Override
    public void dismiss()
    {
        dialog.dismiss();
    }

    /**
     * whichButton is one of the DialogInterface.BUTTON_* constants.
     */
    public void setButton(int whichButton, CharSequence text, OnClickListener onClickListener)
    {
        dialog.setButton(whichButton, text, onClickListener);
    }

    /**
     * The value is accepted and ignored; the radar animation runs the same either way.
     */
    public void setIndeterminate(boolean indeterminate)
    {
        //Should we add support for animating progress??
    }


}
