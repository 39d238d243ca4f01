/*
 * Returns the standard DialogFragment dialog unchanged, building it entirely through the
 * superclass with the saved state passed through.
 */
package se.jalbemex.wehunt.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class CustomDialogWithFilter extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        return super.onCreateDialog(savedInstanceState);
    }
}
