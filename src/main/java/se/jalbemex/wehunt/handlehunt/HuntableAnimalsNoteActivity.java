/*
 * Edits a free-text note for one animal. The caller passes optional "note" and "animalId" extras.
 * Done returns the edited text together with the same animalId, while Cancel or Up returns
 * RESULT_CANCELED with no data.
 */
package se.jalbemex.wehunt.handlehunt;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;

public class HuntableAnimalsNoteActivity extends AbstractWeHuntActivity {

    public MenuItem cancelItem;
    public MenuItem doneItem;
    public EditText noteField;
    /**
     * Passed through unchanged so that the caller can tell which animal the returned note belongs
     * to.
     */
    public String animalId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huntable_animals_note);
        getSupportActionBar().setTitle(R.string.message);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        noteField = (EditText) findViewById(R.id.activity_huntable_animals_note_text);
        noteField.setHint(R.string.message);

        Intent intent = getIntent();
        // A missing note leaves the field empty, which shows the hint.
        if (intent.getStringExtra("note") != null) {
            noteField.setText(intent.getStringExtra("note"));
        }
        animalId = intent.getStringExtra("animalId");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cancel_done, menu);

        cancelItem = menu.findItem(R.id.cancelMenuItem);
        doneItem = menu.findItem(R.id.doneMenuItem);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle clicks on the 'X' and 'Cancel' icons in the actionbar
        if (menuItem.getItemId() == cancelItem.getItemId() || menuItem.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        else if (menuItem.getItemId() == doneItem.getItemId()) {
            Intent intent = new Intent();
            // An empty field returns an empty string, not null.
            intent.putExtra("note", this.noteField.getText().toString());
            intent.putExtra("animalId", this.animalId);
            setResult(RESULT_OK, intent);
            finish();
        }
        return true;
    }

}
