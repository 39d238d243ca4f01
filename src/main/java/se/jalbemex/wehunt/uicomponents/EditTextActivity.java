/*
 * Edits one text value passed in the "title", "hint" and "value" extras and returns it under
 * "value" with RESULT_OK. Cancel or Up return RESULT_CANCELED, and an empty text is refused with a
 * message.
 */
package se.jalbemex.wehunt.uicomponents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;

public class EditTextActivity extends AbstractWeHuntActivity {

    //Instance variables
    public MenuItem cancelMenuItem;
    public MenuItem confirmMenuItem;
    public EditText editText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        editText = (EditText) findViewById(R.id.edit_text_value);

        Intent callingIntent = getIntent();
        String hint = callingIntent.getStringExtra("hint");
        String title = callingIntent.getStringExtra("title");
        String value = callingIntent.getStringExtra("value");

        // A missing hint falls back to the title.
        if (hint == null) {
            hint = title;
        }
        getSupportActionBar().setTitle(title);
        editText.setHint(hint);
        // A missing value leaves the field empty.
        editText.setText(value);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_confirm_cancel, menu);

        // Kept so onOptionsItemSelected can compare ids, which requires this menu to exist first.
        cancelMenuItem = menu.findItem(R.id.action_cancel);
        confirmMenuItem = menu.findItem(R.id.action_confirm);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == cancelMenuItem.getItemId() || item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (item.getItemId() == confirmMenuItem.getItemId()) {
            // Empty text is refused and the activity stays open; text made only of spaces is
            // accepted.
            if (editText.getText().length() == 0) {
                UIUtils.showMessage(R.string.activity_edit_text_empty_text_error, this);
            } else {
                Intent result = new Intent();
                result.putExtra("value", editText.getText().toString());
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        }
        // Returns true for every item, handled or not.
        return true;
    }
}
