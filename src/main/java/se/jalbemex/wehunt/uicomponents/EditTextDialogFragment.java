/*
 * Shows a single-field text dialog and reports the entered text or a cancellation to a delegate.
 * newInstance packs the title and initial value into the arguments, and the setArguments override
 * copies them into fields used by onCreateView. resultDelivered ensures each dismissal yields
 * exactly one delegate callback.
 */
package se.jalbemex.wehunt.uicomponents;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import se.jalbemex.wehunt.AbstractWeHuntDialogFragment;
import se.jalbemex.wehunt.R;

public class EditTextDialogFragment extends AbstractWeHuntDialogFragment {
    public String title;
    public String initialValue;
    /**
     * Set before dismiss() by both buttons so onDismiss does not report an extra cancel.
     */
    public boolean resultDelivered = false;
    public final void setDelegate(EditTextDialogDelegate delegate) {
        this.delegate = delegate;
    }
    /**
     * Not stored in the arguments, so a fragment rebuilt by the framework from its arguments has
     * no delegate and its callbacks are skipped by the null checks.
     */
    public EditTextDialogDelegate delegate;
    public EditText textField;

    public Button okButton;
    public Button cancelButton;

    /**
     * No-argument constructor so the framework can rebuild the fragment.
     */
    public EditTextDialogFragment() {
    }
    public interface EditTextDialogDelegate {
        void editTextEntered(String text);
        void editTextCancelled();
    }

    public static  EditTextDialogFragment newInstance(String title, String initialValue, EditTextDialogDelegate delegate) {
        EditTextDialogFragment f = new EditTextDialogFragment();

        // Supply title input as an argument.
        Bundle args = new Bundle();
        args.putString("title", title);
        // The initial value is stored under "value", which setArguments reads back.
        args.putString("value", initialValue);
        f.setDelegate(delegate);
        f.setArguments(args);

        return f;
    }

    private void onOkClicked(View v) {
        // Empty text is silently ignored, so the dialog stays open with no message; whitespace
        // counts as text.
        if (textField.getText().toString().length() == 0) {
            return;
        }
        if (delegate != null) {
            delegate.editTextEntered(textField.getText().toString());
        }
        resultDelivered = true;
        dismiss();
    }

    private void onCancelClicked(View v) {
        if (delegate != null) {
            delegate.editTextCancelled();
        }
        resultDelivered = true;
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // The window title bar is removed, and the title is used as the field's hint.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_edit_text, container, false);
        textField = (EditText)v.findViewById(R.id.edittext_textfield);
        textField.setHint(title);
        if (initialValue != null) {
            textField.setText(initialValue);
        }
        okButton = (Button)v.findViewById(R.id.edittext_okbutton);
        cancelButton = (Button)v.findViewById(R.id.edittext_cancelbutton);

        okButton.setOnClickListener(view -> onOkClicked(view));
        cancelButton.setOnClickListener(view -> onCancelClicked(view));
        return v;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Catches every dismissal not made through a button, such as back press, and reports it as
        // a cancel.
        super.onDismiss(dialog);
        if (!resultDelivered && delegate != null) {
            delegate.editTextCancelled();
        }
    }

    @Override
    public void setArguments(Bundle bundle) {
        // Copies the values immediately so onCreateView can use them. The bundle must be non-null.
        super.setArguments(bundle);
        this.title = bundle.getString("title");
        this.initialValue = bundle.getString("value");
    }
}
