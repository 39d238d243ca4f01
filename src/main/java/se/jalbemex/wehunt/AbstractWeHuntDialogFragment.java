package se.jalbemex.wehunt;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's dialog fragments.
 */
public abstract class AbstractWeHuntDialogFragment extends DialogFragment {

    /**
     * Shows the dialog with an id resource as its tag (callers pass R.id values).
     */
    public void show(FragmentManager manager, int tagId) {
        show(manager, String.valueOf(tagId));
    }
}
