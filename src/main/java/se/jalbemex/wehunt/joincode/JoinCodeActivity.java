/*
 * Lets the user type or receive a join code and claim it through JoinCodeHandler. onCreate wires
 * the field, the button and the keyboard's Done action to claimJoinCode, and chooses which intro
 * text is visible from the launching intent. When the intent carries a "code" extra, the claim
 * starts at once without user input. A progress dialog covers each claim and is closed by either
 * callback. The activity finishes only on a successful claim or on the Up button.
 */
package se.jalbemex.wehunt.joincode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;

public class JoinCodeActivity extends AbstractWeHuntActivity {

    public TextView messageView;
    public EditText joinCodeField;
    public Button claimButton;

    /**
     * Hides the soft keyboard by using the window token of the view that lost focus.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returning false still lets the keyboard run its own handling of the action after the claim
     * has been started.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            claimJoinCode();
        }

        return false;
    }

    private void onClaimClicked(View view) {
        claimJoinCode();
    }

    /**
     * The progress dialog must be closed in both callbacks, or it stays on screen. On success the
     * activity finishes, and the group id is not used here. On error the screen stays open, and
     * JoinCodeHandler has already shown its own alert.
     */
    public void claimJoinCode() {
        if(joinCodeField != null) {
            String joinCode = joinCodeField.getText().toString();

            if(joinCode != null) {
                startProgressDialog(null, getString(R.string.please_wait_dots), null);
                JoinCodeHandler.claimJoinCode(this, joinCode, new JoinCodeHandler.ClaimJoinCodeCallback() {
                    public void success(String groupId) {
                        dismissProgressDialog();
                        finish();
                    }

                    public void error() {
                        dismissProgressDialog();
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_code);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.join_code_header);

        joinCodeField = findViewById(R.id.joinCodeField);
        joinCodeField.requestFocus();

        joinCodeField.setOnFocusChangeListener(this::onFocusChanged);
        joinCodeField.setOnEditorActionListener(this::onEditorAction);


        // An extra of 0, which is also what is returned when the extra is absent, means no custom
        // description. In that case the generic message view is shown instead.
        Intent intent = getIntent();
        int stringResourceId = intent.getIntExtra("stringResourceId", 0);

        if(stringResourceId != 0) {
            TextView descriptionTextView = findViewById(R.id.codeDescriptionTextView);
            descriptionTextView.setText(stringResourceId);
            descriptionTextView.setVisibility(View.VISIBLE);
        }
        else {
            messageView = findViewById(R.id.messageView);
            messageView.setVisibility(View.VISIBLE);
        }

        claimButton = findViewById(R.id.claimButton);
        claimButton.setOnClickListener(this::onClaimClicked);

        // A code passed in the intent is put into the field first, because claimJoinCode reads the
        // code back from the field.
        String joinCode = intent.getStringExtra("code");
        if (joinCode != null) {
            joinCodeField.setText(joinCode);
            claimJoinCode();
        }
    }

    /**
     * Every menu item is reported as handled. Only Up does anything: it asks observers of
     * "RefreshActiveGroup" to refresh, then returns RESULT_OK.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NSNotificationCenter.defaultCenter().postNotification("RefreshActiveGroup", this);
            setResult(Activity.RESULT_OK);
            finish();
        }

        return true;
    }

    /**
     * Hides the keyboard whenever the join code field loses focus.
     */
    public final void onFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            hideKeyboard(v);
        }
    }
}
