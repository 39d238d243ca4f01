/*
 * Lets the user pick one object from a list held in the shared SelectObjectState, whose objects
 * and optional icons the caller fills before launch. Intent extras set the title and whether a
 * second tap clears the selection. onResume rebuilds the rows from the shared state, and a tap
 * updates the selection there and redraws the checkboxes. Confirm finishes with RESULT_OK and
 * cancel with RESULT_CANCELED. No result intent is set, so the caller reads the choice back from
 * SelectObjectState.
 */
package se.jalbemex.wehunt.uicomponents;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririx.utils.UIUtils;

import java.util.HashMap;
import java.util.List;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;

public class SelectObjectActivity extends AbstractWeHuntActivity {
    public UIUtils.BaseDetailsListAdapter adapter;
    public ListView listView;
    public MenuItem confirmMenuItem;
    public MenuItem cancelMenuItem;
    public boolean showIcons;
    /**
     * Filled from getBooleanExtra in onCreate, which gives false when the extra is absent.
     */
    public Boolean toggleOnOff;

    /**
     * A single lazily created instance held statically, so its objects and selection outlive this
     * activity, which never resets them.
     */
    static public class SelectObjectState {
        public List<Object> objects;
        public Object selectedObject;
        /**
         * Icons are looked up through the objects' equals and hashCode, so equal objects share one
         * icon.
         */
        public final HashMap<Object, Drawable> drawablesByObject = new HashMap<>();
        public static SelectObjectState sharedState;

        public void addIconForObject(Object object, Drawable icon) {
            drawablesByObject.put(object, icon);
        }

        public Drawable getDrawableForObject(Object object) {
            return drawablesByObject.get(object);
        }

        public List<Object> getObjects() {
            return objects;
        }

        public Object getSelectedObject() {
            return selectedObject;
        }

        public static SelectObjectState instance() {
            if (sharedState == null) {
                sharedState = new SelectObjectState();
            }

            return sharedState;
        }

        public void setSelectedObject(Object selectedObject) {
            this.selectedObject = selectedObject;
        }

        public void setObjects(List<Object> objects) {
            this.objects = objects;
            // A new list drops the icons of the previous one, so icons are added after the objects.
            drawablesByObject.clear();
        }
    }

    /**
     * In toggle mode a tap on the selected row clears the selection: with A selected, tapping A
     * gives null and tapping B gives B. Otherwise a tap always selects that row. The redraw is
     * needed because each row reads its checkbox state from the shared selection.
     */
    private void selectObjectAt(AdapterView parent, View view, int position, long id) {
        if (toggleOnOff) {
            if (SelectObjectState.instance().getObjects().get(position).equals(SelectObjectState.instance().getSelectedObject())) {
                SelectObjectState.instance().setSelectedObject(null);
            } else {
                SelectObjectState.instance().setSelectedObject(SelectObjectState.instance().getObjects().get(position));
            }
        } else {
            SelectObjectState.instance().setSelectedObject(SelectObjectState.instance().getObjects().get(position));
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recursive_regions_list);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }
        showIcons = intent.getBooleanExtra("icons", false);
        toggleOnOff = intent.getBooleanExtra("toggleOnOff", false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new UIUtils.BaseDetailsListAdapter(this);

        listView = (ListView)findViewById(R.id.regions_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> selectObjectAt(parent, view, position, id));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_gps_tracks, menu);

        this.cancelMenuItem = menu.findItem(R.id.action_cancel);
        this.confirmMenuItem = menu.findItem(R.id.action_confirm);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is handled the same way as cancel.
        if (item.getItemId() == cancelMenuItem.getItemId() || item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (item.getItemId() == confirmMenuItem.getItemId()) {

            // In toggle mode, confirming with nothing selected is allowed and means no choice.
            // Otherwise a selection is required, and a message asks for one.
            if (SelectObjectState.instance().getSelectedObject() != null || toggleOnOff) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                UIUtils.showMessage(R.string.pick_a_region, this);
            }

        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are rebuilt on every resume, so changes made to the shared state while the screen
        // was hidden appear. The objects list must be set before the activity resumes.
        adapter.clearRows();

        SelectObjectState state = SelectObjectState.instance();

        List<Object> objects = state.getObjects();

        for (Object object : objects) {
            Drawable icon = state.getDrawableForObject(object);
            adapter.addRow(new ObjectDetailsRow(object, icon));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * One list row wrapping an object and its optional icon. The selection is not stored here but
     * read from SelectObjectState each time the view is filled.
     */
    public static class ObjectDetailsRow implements UIUtils.BaseDetailsRow {
        public final Object object;
        public final Drawable icon;
        public final boolean hideCheckBox;

        public ObjectDetailsRow(Object object, Drawable icon) {
            this(object, icon, false);
        }

        public ObjectDetailsRow(Object assignment, Drawable icon, boolean hideCheckBox) {
            this.object = assignment;
            this.icon = icon;
            this.hideCheckBox = hideCheckBox;
        }

        @Override
        public boolean isSelectable() {
            return true;
        }

        @Override
        public int getViewType() {
            return 0;
        }

        @Override
        public void handleSelection() {}

        @Override
        public View createDataView(LayoutInflater inflater, ViewGroup parent) {
            // Rows with an icon use the icon layout, and rows without one use the plain layout.
            return inflater.inflate(icon == null ? R.layout.selectobject_details_row : R.layout.selectobject_details_row_icon, parent, false);
        }

        @Override
        public boolean isCorrectViewType(View view) {
            TextView title = (TextView) view.findViewById(R.id.title);
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);

            // Decides whether a recycled view fits this row: it needs a title, and it must have an
            // icon view exactly when this row has an icon. For example, a row with an icon that is
            // given a plain row view gets false.
            return title != null && (icon != null || imageView == null) && (icon == null || imageView != null);
        }

        @Override
        public void populateDataView(View view) {
            TextView title = (TextView) view.findViewById(R.id.title);
            // The object's toString supplies the row text.
            String titleText = object.toString();
            title.setText(titleText != null ? titleText : "");

            if (icon != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.icon);
                if (imageView != null) {
                    imageView.setImageDrawable(icon);
                }
            }

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_selected);
            if (hideCheckBox) {
                checkBox.setVisibility(View.GONE);
            } else {
                boolean selected = object.equals(SelectObjectState.instance().getSelectedObject());
                checkBox.setChecked(selected);
            }
        }
    }
}
