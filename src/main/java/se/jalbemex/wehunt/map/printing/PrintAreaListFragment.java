/*
 * A dialog that lists the print areas of one hunt area group and lets the user pick one, add a new
 * one, or, in edit mode, rename or delete areas. The group id comes in through setArguments, which
 * newInstance calls. onCreateView binds the views, then onActivityCreated builds the adapter,
 * shows one loading row and calls reloadAreas, whose callbacks pass the loaded list to updateList.
 * Each PrintAreaRow holds a weak reference to the fragment: it reads editMode and selectedArea
 * from it when drawn and sends edit and remove clicks back to it. Selection changes and dismissal
 * are both reported to the current SelectPrintAreaViewManager, if there is one.
 */
package se.jalbemex.wehunt.map.printing;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briririx.connect.v2.HCEntity;
import com.briririx.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import se.jalbemex.wehunt.AbstractWeHuntDialogFragment;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.map.printing.model.PrintArea;
import se.jalbemex.wehunt.uicomponents.EditTextDialogFragment;

public class PrintAreaListFragment extends AbstractWeHuntDialogFragment
{
    /**
     * Created in onActivityCreated, so toggleEditMode, updateList and the click handlers must not
     * run before that.
     */
    private UIUtils.BaseDetailsListAdapter adapter;
    private ListView listView;
    private boolean loading;
    /**
     * The fragment's own list behind the rows; updateList replaces it with a copy of whatever list
     * it is given.
     */
    private ArrayList<PrintArea> areas = new ArrayList<PrintArea>();
    private String huntAreaGroupId;
    /**
     * The area whose checkbox is ticked, or null when none is chosen; rows compare against it with
     * equals.
     */
    private PrintArea selectedArea;

    private ImageButton editToggleButton;
    private RelativeLayout addAreaLayout;
    private EditText newAreaNameField;
    private TextView addAreaHint;
    private RelativeLayout newAreaLayout;
    private Button saveAreaButton;

    /**
     * Read by every row when it is drawn, to choose between the checkbox and the edit and remove
     * buttons.
     */
    private boolean editMode;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog gets its content, so it is set
        // here before the dialog is returned.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.select_print_area_fragment, container, false);
        listView = (ListView) contentView.findViewById(R.id.select_print_area_listView);

        editToggleButton = (ImageButton) contentView.findViewById(R.id.select_print_area_edit_toggle_button);
        editToggleButton.setOnClickListener((View view) ->
        {
            toggleEditMode(view);
        });

        this.addAreaLayout = (RelativeLayout) contentView.findViewById(R.id.select_print_area_add_area_layout);
        this.newAreaNameField = (EditText) contentView.findViewById(R.id.select_print_area_field);
        this.addAreaHint = (TextView) contentView.findViewById(R.id.select_print_area_add_area_hint);
        this.newAreaLayout = (RelativeLayout) contentView.findViewById(R.id.select_print_area_new_area_layout);
        // The entry row for a new area stays hidden until the add-area layout is tapped.
        this.newAreaLayout.setVisibility(View.GONE);

        this.addAreaLayout.setOnClickListener((View view) -> onAddAreaClick(view));
        this.saveAreaButton = (Button)  contentView.findViewById(R.id.select_print_area_save_button);
        this.saveAreaButton.setOnClickListener((View view) -> onSaveNewAreaClick(view));

        return contentView;
    }

    private void onSaveNewAreaClick(View view)
    {
        // Only a name of length 0 is rejected; a name of spaces still passes because it is not
        // trimmed.
        if (newAreaNameField.getText().toString().length() == 0)
        {
            UIUtils.showMessage(R.string.harvestreportfragment_validationerror_enter_information, getActivity());
            return;
        }

        PrintArea area = new PrintArea();
        area.setName(newAreaNameField.getText().toString());
        area.setHuntAreaGroupId(huntAreaGroupId);
        // On success the saved entity is added to areas, the rows are rebuilt, and the entry row
        // is swapped back for the hint. On failure only a message is shown and the entry row stays
        // open.
        area.save((entity, completed) ->
        {
            areas.add((PrintArea) entity);
            updateList(areas);
            newAreaLayout.setVisibility(View.GONE);
            addAreaHint.setVisibility(View.VISIBLE);
        }, (entity, error) ->
        {
            UIUtils.showMessage(error.getLocalizedErrorDescription(getActivity()), getActivity());
        });
    }

    private void onAddAreaClick(View view)
    {
        newAreaLayout.setVisibility(View.VISIBLE);
        addAreaHint.setVisibility(View.GONE);
        newAreaNameField.requestFocus();
        ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(newAreaNameField, 0);
    }

    private void toggleEditMode(View view)
    {
        this.editMode = !editMode;
        // Every row is redrawn so that each one switches between the checkbox and the edit and
        // remove buttons.
        adapter.notifyDataSetChanged();

        if (editMode)
        {
            editToggleButton.setBackgroundResource(R.drawable.ic_done_white_24dp);
        }
        else
        {
            // Leaving edit mode saves each row whose area changed. The cast holds because only
            // PrintAreaRow objects are added to the adapter, and the loading row is skipped inside
            // saveIfDirty because its area is null.
            for (UIUtils.BaseDetailsRow row : adapter.getRows())
            {
                PrintAreaRow areaRow = (PrintAreaRow) row;
                areaRow.saveIfDirty();
            }

            editToggleButton.setBackgroundResource(R.drawable.ic_edit_white_24dp);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        adapter = new UIUtils.BaseDetailsListAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            // Taps are ignored in edit mode, so editing never changes the selection.
            if (editMode)
            {
                return;
            }
            PrintAreaRow row = (PrintAreaRow) adapter.getRow(position);
            // Tapping the selected area again clears the selection. For example, with A selected,
            // tapping A gives null and tapping B gives B.
            if (selectedArea != null && selectedArea.equals(row.getArea()))
            {
                selectedArea = null;
            }
            else
            {
                selectedArea = row.getArea();
            }

            SelectPrintAreaViewManager printAreaViewManager = SelectPrintAreaViewManager.getCurrentPrintAreaViewManager();
            if (printAreaViewManager != null)
            {
                printAreaViewManager.setPrintArea(selectedArea);
            }

            adapter.notifyDataSetChanged();
        });

        loading = true;
        adapter.clearRows();
        // A row with a null area is drawn as a loading placeholder with a progress bar until
        // reloadAreas replaces the rows.
        PrintAreaRow loadingRow = new PrintAreaRow(this, null);
        adapter.addRow(loadingRow);
        adapter.notifyDataSetChanged();
        reloadAreas();
    }

    @Override
    public void setArguments(Bundle args)
    {
        super.setArguments(args);
        // args must not be null, because getString is called on it directly.
        huntAreaGroupId = args.getString("huntAreaGroupId");
    }

    public void updateList(List<PrintArea> areas)
    {
        adapter.clearRows();
        // removeArea passes this.areas itself, so copying before the loop keeps the loop working
        // on a stable list.
        this.areas = new ArrayList<PrintArea>(areas);
        for (PrintArea area : areas)
        {
            PrintAreaRow row = new PrintAreaRow(this, area);
            adapter.addRow(row);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The parameter shadows the field, so this.selectedArea is used for the field. The area is
     * taken out of the list and the selection is cleared before the delete is sent, and the rows
     * are rebuilt at once without waiting for the server's answer.
     */
    private void removeArea(PrintArea selectedArea)
    {
        areas.remove(selectedArea);

        if (this.selectedArea != null && this.selectedArea.equals(selectedArea))
        {
            this.selectedArea = null;
        }
        // Both options are passed to the delete. The success callback does nothing, and a failure
        // only shows a message.
        selectedArea.deleteWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY), (entity, completed) ->
        {
        }, (entity, error) ->
        {
            UIUtils.showMessage(error.getLocalizedErrorDescription(getActivity()), getActivity());
        });
        updateList(areas);
    }

    private void editAreaName(PrintArea selectedArea)
    {
        // The dialog opens with the area's current name already filled in.
        EditTextDialogFragment.newInstance("Editera områdesnamn", selectedArea.getName(), new EditTextDialogFragment.EditTextDialogDelegate()
        {
            @Override
            public void editTextEntered(String text)
            {
                selectedArea.setName(text);
                // A save is sent only if the area reports itself dirty after setName.
                if (selectedArea.isDirty())
                {
                    selectedArea.save((entity, completed) ->
                    {
                        adapter.notifyDataSetChanged();
                    }, (entity, error) ->
                    {
                        UIUtils.showMessage(error.getLocalizedErrorDescription(WeHuntApplication.getContext()), WeHuntApplication.getContext());
                        // After a failed save the list is fetched again from the server, which
                        // replaces the locally changed name.
                        reloadAreas();
                    });
                }
             }
             @Override
             public void editTextCancelled()
             {
             }
         }).show(getChildFragmentManager(), R.id.print_area_name_dialog);
    }

    private void reloadAreas()
    {
        // Both outcomes rebuild the rows, which removes the loading placeholder. An error leaves
        // an empty list, and loading is cleared in both cases.
        PrintArea.loadPrintAreas(huntAreaGroupId, new PrintArea.LoadPrintAreasDelegate()
        {
             @Override
             public void printAreasLoadError(com.briririx.connect.errorhandling.Error error)
             {
                 updateList(new ArrayList<PrintArea>());
                 loading = false;
             }

             @Override
             public void printAreasLoaded(List<PrintArea> areas)
             {
                 updateList(areas);
                 loading = false;
             }
        });
    }

    /**
     * One list row for an area, or the loading placeholder when the area is null. It holds the
     * fragment only through a WeakReference, so it does not keep the fragment reachable.
     */
    private static class PrintAreaRow implements UIUtils.BaseDetailsRow
    {
        private final WeakReference<PrintAreaListFragment> fragmentRef;
        private final PrintArea area;

        public PrintAreaRow(PrintAreaListFragment fragment, PrintArea area)
        {
            this.fragmentRef = new WeakReference<PrintAreaListFragment>(fragment);
            this.area = area;
        }

        private static class PrintAreaViewHolder
        {
            TextView nameView;
            ImageButton removeButton;
            ImageButton editButton;
            CheckBox selectCheckBox;
            ProgressBar progressBar;
        }

        @Override
        public int getViewType()
        {
            // All rows share a single view type.
            return 0;
        }

        @Override
        public boolean isSelectable()
        {
            return true;
        }

        @Override
        public void handleSelection()
        {

        }

        @Override
        public boolean isCorrectViewType(View convertView)
        {
            return false;
        }

        @Override
        public View createDataView(LayoutInflater vi, ViewGroup parent)
        {
            return vi.inflate(R.layout.select_print_area_list_row, parent, false);
        }

        public PrintArea getArea()
        {
            return area;
        }

        public void saveIfDirty()
        {
            // A null area, meaning the placeholder row, is never saved. If the save fails, a
            // message is shown and, if the fragment still exists, the list is reloaded.
            if (area != null && area.isDirty())
            {
                area.save((entity, completed) ->
                {
                }, (entity, error) ->
                {
                    UIUtils.showMessage(error.getLocalizedErrorDescription(WeHuntApplication.getContext()), WeHuntApplication.getContext());
                    if (fragmentRef.get() != null)
                    {
                        fragmentRef.get().reloadAreas();
                    }
                });
            }
        }

        @Override
        public void populateDataView(View convertView)
        {
            // The view holder is kept in the view's tag, so the child views are looked up only the
            // first time this view is filled.
            PrintAreaViewHolder holder = (PrintAreaViewHolder)convertView.getTag();
            if (holder == null)
            {
                holder = new PrintAreaViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.select_print_area_row_name);
                holder.removeButton = (ImageButton) convertView.findViewById(R.id.select_print_area_row_remove_button);
                holder.editButton = (ImageButton) convertView.findViewById(R.id.select_print_area_row_edit_button);
                holder.selectCheckBox = (CheckBox) convertView.findViewById(R.id.select_print_area_row_selected_checkbox);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.select_print_area_row_progress);
                convertView.setTag(holder);
            }

            if (area != null)
            {
                holder.progressBar.setVisibility(View.GONE);
                holder.nameView.setText(area.getName());
                // The listeners are set again on every fill, so the buttons act on the area this
                // row holds now.
                holder.removeButton.setOnClickListener((View view) -> onRemoveClick(view));
                holder.editButton.setOnClickListener((View view) -> onEditClick(view));

                // In normal mode only the checkbox shows; in edit mode the remove and edit buttons
                // take its place.
                if (!fragmentRef.get().editMode)
                {
                    holder.removeButton.setVisibility(View.GONE);
                    holder.editButton.setVisibility(View.GONE);
                    holder.selectCheckBox.setVisibility(View.VISIBLE);
                    holder.nameView.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.removeButton.setVisibility(View.VISIBLE);
                    holder.editButton.setVisibility(View.VISIBLE);
                    holder.selectCheckBox.setVisibility(View.GONE);
                    holder.nameView.setVisibility(View.VISIBLE);
                }

                // The checkbox is ticked only when this row's area equals the fragment's
                // selectedArea.
                holder.selectCheckBox.setChecked(fragmentRef.get().selectedArea != null && fragmentRef.get().selectedArea.equals(area));
            }
            else
            {
                // Placeholder state: only the text and the progress bar are visible.
                holder.nameView.setText("Laddar...");
                holder.nameView.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.GONE);
                holder.editButton.setVisibility(View.GONE);
                holder.selectCheckBox.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        }

        private void onEditClick(View view)
        {
            fragmentRef.get().editAreaName(area);
        }

        private void onRemoveClick(View view)
        {
            fragmentRef.get().removeArea(area);
        }
    }

    public static PrintAreaListFragment newInstance(String huntAreaGroupId)
    {
        PrintAreaListFragment fragment = new PrintAreaListFragment();
        Bundle arguments = new Bundle();
        // The id travels in the arguments bundle so that the overridden setArguments stores it in
        // huntAreaGroupId.
        arguments.putString("huntAreaGroupId", huntAreaGroupId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Lets the current view manager, if any, react to the list closing.
        SelectPrintAreaViewManager printAreaViewManager = SelectPrintAreaViewManager.getCurrentPrintAreaViewManager();
        if (printAreaViewManager != null)
        {
            printAreaViewManager.selectPrintAreaDismissed();
        }
    }

}
