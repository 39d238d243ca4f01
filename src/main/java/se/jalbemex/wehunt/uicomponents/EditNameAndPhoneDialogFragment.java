/*
 * Shows a dialog that asks for a name and phone number and reports the outcome to a delegate.
 * newInstance packs the title and initial values into the arguments, and the setArguments override
 * copies them into fields that onCreateView applies. OK requires a non-empty name. Cancel, and any
 * other way the dialog closes, reports cancellation. resultDelivered ensures the delegate hears
 * exactly one outcome per dismissal.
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

import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.AbstractWeHuntDialogFragment;
import se.jalbemex.wehunt.R;

public class EditNameAndPhoneDialogFragment extends AbstractWeHuntDialogFragment {
    public String title;
    public String initialName;
    public String initialPhone;
    /**
     * Set before dismiss() by both buttons so onDismiss does not send a second, cancelling
     * callback.
     */
    public boolean resultDelivered = false;
    public final void setDelegate(EditNameAndPhoneDialogDelegate delegate) {
        this.delegate = delegate;
    }
    /**
     * Not stored in the arguments, so a fragment rebuilt by the framework from its arguments has
     * no delegate and its callbacks are skipped by the null checks.
     */
    public EditNameAndPhoneDialogDelegate delegate;
    public EditText nameField;
    public EditText phoneField;

    public Button okButton;
    public Button cancelButton;

    /**
     * No-argument constructor so the framework can rebuild the fragment.
     */
    public EditNameAndPhoneDialogFragment() {
    }
    public interface EditNameAndPhoneDialogDelegate {
        void editNameAndPhoneEntered(String name, String phone);
        void editNameAndPhoneCancelled();
    }

    public static EditNameAndPhoneDialogFragment newInstance(String title, String nameValue, String phoneValue, EditNameAndPhoneDialogFragment.EditNameAndPhoneDialogDelegate delegate) {
        EditNameAndPhoneDialogFragment f = new EditNameAndPhoneDialogFragment();

        // Supply title input as an argument.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("nameValue", nameValue);
        args.putString("phoneValue", phoneValue);
        f.setDelegate(delegate);
        f.setArguments(args);

        return f;
    }

    private void onOkClicked(View v) {
        // Only the name is required; an empty phone is accepted, and whitespace counts as text. On
        // an empty name the message is shown and the dialog stays open.
        if (nameField.getText().toString().length() == 0) {
            UIUtils.showMessage("Tomt textf\u00e4lt", getActivity());
            return;
        }
        if (delegate != null) {
            delegate.editNameAndPhoneEntered(nameField.getText().toString(), phoneField.getText().toString());
        }
        resultDelivered = true;
        dismiss();
    }

    private void onCancelClicked(View v) {
        if (delegate != null) {
            delegate.editNameAndPhoneCancelled();
        }
        resultDelivered = true;
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // The window title bar is removed; the title is shown instead as the name field's hint.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_edit_name_and_phone, container, false);
        nameField = (EditText)v.findViewById(R.id.editnamed_namefield);
        phoneField = (EditText)v.findViewById(R.id.editnamed_phonefield);
        // Focus starts on the name field.
        nameField.requestFocus();
        nameField.setHint(title);
        if (initialName != null) {
            nameField.setText(initialName);
        }
        if (initialPhone != null) {
            phoneField.setText(initialPhone);
        }

        okButton = (Button)v.findViewById(R.id.editnamed_okbutton);
        cancelButton = (Button)v.findViewById(R.id.editnamed_cancelbutton);

        okButton.setOnClickListener(view -> onOkClicked(view));
        cancelButton.setOnClickListener(view -> onCancelClicked(view));
        return v;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!resultDelivered && delegate != null) {
            delegate.editNameAndPhoneCancelled();
        }
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        this.title = bundle.getString("title");
        this.initialName = bundle.getString("nameValue");
        this.initialPhone = bundle.getString("phoneValue");
    }
}
