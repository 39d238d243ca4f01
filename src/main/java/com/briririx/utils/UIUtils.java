/*
 * Android UI helpers: list adapters that hand view creation, binding and selectability to row
 * objects, plus helpers for dialogs, sizing and view cleanup. BaseDetailsListAdapter keeps its
 * rows in one list, and its RowFilter swaps that list for each filter result while keeping an
 * unfiltered snapshot taken on the first filter. ExpandableBaseDetailsListAdapter passes group and
 * child view, count and selectability calls to the row at the group position. The showMessage
 * overloads build a one-button alert whose default button only dismisses it, and
 * removeObserverOnDestroy ties notification-center cleanup to a lifecycle.
 */
package com.briririx.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.wotonomy.foundation.NSNotificationCenter;

public class UIUtils {
	/**
	 * Once the owner is destroyed, every notification registration of the observer is removed, so
	 * the notification center no longer keeps it, or the activity it holds, alive.
	 */
	public static void removeObserverOnDestroy(LifecycleOwner owner, final Object observer) {
		owner.getLifecycle().addObserver(new LifecycleEventObserver() {
			@Override
			public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
				// Every other lifecycle event is ignored, so the registrations stay in place until
				// destruction.
				if (event == Lifecycle.Event.ON_DESTROY) {
					NSNotificationCenter.defaultCenter().removeObserver(observer);
					// The lifecycle observer also detaches itself, so the lifecycle does not go on
					// holding it or the captured observer.
					source.getLifecycle().removeObserver(this);
				}
			}
		});
	}

	/**
	 * Row contract: the adapter calls createDataView only when there is no recycled view or
	 * isCorrectViewType rejects it, then calls populateDataView on every getView. getViewType must
	 * stay below the adapter's getViewTypeCount.
	 */
	public interface BaseDetailsRow {
		public View createDataView(LayoutInflater inflater, ViewGroup parent);

		public int getViewType();

		public void handleSelection();

		public boolean isCorrectViewType(View view);

		public boolean isSelectable();

		public void populateDataView(View view);
	}

	/**
	 * Group rows own their children, which are addressed by child position; the adapter ignores
	 * the View returned by populateChildDataView and returns the view it passed in.
	 */
	public interface ExpandableBaseDetailsRow {

		public View createChildDataView(LayoutInflater inflater, ViewGroup parent, int position);

		public View createGroupDataView(LayoutInflater inflater, ViewGroup parent);

		public Object getChildObject(int position);

		public int getChildViewType(int position);

		public int getChildrenCount();

		public int getGroupViewType();

		public void handleChildSelection(int position);

		public void handleGroupSelection();

		public boolean isChildSelectable(int position);

		public boolean isCorrectChildViewType(View view, int position);

		public boolean isCorrectGroupViewType(View view);

		public boolean isGroupSelectable();

		public View populateChildDataView(View view, int position);

		public void populateGroupDataView(View view);

	}

	public static class BaseDetailsListAdapter extends BaseAdapter implements Filterable {
		/**
		 * Rows currently shown; publishResults replaces this list, so after filtering it holds
		 * only the matching rows.
		 */
		protected ArrayList<BaseDetailsRow> mRows = new ArrayList<>();

		/**
		 * Held weakly, so the row factories get null once the referent has been collected.
		 */
		public final WeakReference<LayoutInflater> inflater;
		/**
		 * Distinct view types seen by addRow and insertRow; removing rows does not take their
		 * types out.
		 */
		public final ArrayList<Integer> viewTypes;
		public RowFilter filter;
		/**
		 * Unfiltered snapshot, copied from mRows on the first filter, so later queries search the
		 * full set and not a previously narrowed one.
		 */
		public ArrayList<BaseDetailsRow> filteredRows;

		public BaseDetailsListAdapter(Context context) {
			inflater = new WeakReference<>(LayoutInflater.from(context));
			viewTypes = new ArrayList<>();
		}

		public static ArrayList<BaseDetailsRow> getFilteredRows(BaseDetailsListAdapter t) {
			return t.filteredRows;
		}

		public static void setFilteredRows(BaseDetailsListAdapter t, ArrayList<BaseDetailsRow> _filteredRows) {
			t.filteredRows = _filteredRows;
		}

		public void addRow(BaseDetailsRow row) {
			mRows.add(row);
			if (!viewTypes.contains(row.getViewType())) {
				viewTypes.add(row.getViewType());
			}
		}

		public void clearRows() {
			mRows.clear();
		}

		/**
		 * Matches the exact runtime class only, so subclasses of cls do not count.
		 */
		public boolean containsRowByClass(Class<?> cls) {
			for (BaseDetailsRow row : mRows) {
				if (row.getClass().equals(cls)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int getCount() {
			return this.mRows.size();
		}

		@Override
		public Filter getFilter() {
			// Created lazily and reused, so all filter calls share one RowFilter.
			if (this.filter == null) {
				this.filter = new RowFilter();
			}
			return this.filter;
		}

		@Override
		public Object getItem(int position) {
			// Unlike getRow, this throws for an out-of-range position.
			return this.mRows.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return this.mRows.get(position).getViewType();
		}
		
		/**
		 * Returns null for an out-of-range position, where getItem would throw.
		 */
		public BaseDetailsRow getRow(int position) {
			try {
				return this.mRows.get(position);
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
		}

		public List<BaseDetailsRow> getRows() {
			// Returns a copy, so callers can change it without touching the adapter.
			return new ArrayList<BaseDetailsRow>(this.mRows);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused only when its row confirms the view's type; otherwise a
			// fresh view is built, and either way it is then bound.
			if (convertView == null || !mRows.get(position).isCorrectViewType(convertView)) {
				convertView = mRows.get(position).createDataView(this.inflater.get(), parent);
			}

			mRows.get(position).populateDataView(convertView);

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			// A fixed count, independent of viewTypes; ListView requires every row's getViewType
			// to lie from 0 up to one less than this.
			return 43;
		}

		public void insertRow(BaseDetailsRow row, int rowNum) {
			this.mRows.add(rowNum, row);
			if (!viewTypes.contains(row.getViewType())) {
				viewTypes.add(row.getViewType());
			}
		}

		@Override
		public boolean isEnabled(int position) {
			return this.mRows.get(position).isSelectable();
		}

		public void removeRow(BaseDetailsRow row) {
			// Removes the first row equal to this one; a call with an int argument picks the index
			// overload below instead.
			this.mRows.remove(row);

		}

		public void removeRow(int pos) {
			this.mRows.remove(pos);
		}

		public void removeRowsByClass(Class<?> cls) {
			// Matches are collected first and removed afterwards, because removing during the
			// for-each over mRows would throw ConcurrentModificationException.
			ArrayList<BaseDetailsRow> rowsToRemove = new ArrayList<BaseDetailsRow>();

			for (BaseDetailsRow row : this.mRows) {
				if (row.getClass().equals(cls)) {
					rowsToRemove.add(row);
				}
			}

			for (BaseDetailsRow row : rowsToRemove) {
				removeRow(row);
			}
		}


		/**
		 * Filter runs performFiltering on a worker thread and publishResults on the UI thread.
		 */
		public class RowFilter extends Filter {

			@Override
			public FilterResults performFiltering(CharSequence constraint) {
				FilterResults oReturn = new FilterResults();

				// The snapshot is only taken while filteredRows is null, which keeps later filters
				// working on the full row set.
				if (getFilteredRows(BaseDetailsListAdapter.this) == null) {
					BaseDetailsListAdapter.this.filteredRows = new ArrayList<BaseDetailsRow>(BaseDetailsListAdapter.this.mRows);
				}

				String filterString;
				// A null or empty query restores a copy of the whole snapshot.
				if (constraint == null || constraint.length() == 0) {
					ArrayList<BaseDetailsRow> list = new ArrayList<>(BaseDetailsListAdapter.this.filteredRows);
					oReturn.values = list;
					oReturn.count = list.size();
					return oReturn;
				}

				filterString = constraint.toString().toLowerCase();

				ArrayList<BaseDetailsRow> values = new ArrayList<BaseDetailsRow>(BaseDetailsListAdapter.this.filteredRows);
				int count = values.size();
				ArrayList<BaseDetailsRow> newValues = new ArrayList<BaseDetailsRow>();
				for (int i = 0; i < count; i++) {
					BaseDetailsRow row = values.get(i);
					// Matching works on each row's toString in lower case, so rows need a
					// meaningful toString.
					String valueText = row.toString().toLowerCase();


					if (valueText.startsWith(filterString)) {
						newValues.add(row);
					} else {
						// Falls back to word starts: for "blue car" and the query "ca", the whole
						// text does not start with "ca", but the word "car" does, so the row is
						// kept.
						String[] words = valueText.split(" ");
						for (String word : words) {
							if (word.startsWith(filterString)) {
								newValues.add(row);
								break;
							}
						}

					}
				}

				oReturn.values = newValues;
				oReturn.count = newValues.size();
				return oReturn;
			}

			@Override
			public void publishResults(CharSequence constraint, FilterResults results) {
				//noinspection unchecked
				mRows = (ArrayList<BaseDetailsRow>) results.values;
				// Zero matches invalidate the data set instead of reporting a change.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes ListView check isEnabled row by row.
			return false;
		}


	}

	public static class ExpandableBaseDetailsListAdapter extends BaseExpandableListAdapter {

		public final ArrayList<ExpandableBaseDetailsRow> rows = new ArrayList<>();
		public final WeakReference<LayoutInflater> inflater;
		public final ArrayList<Integer> viewTypes;

		public ExpandableBaseDetailsListAdapter(Context context) {
			inflater = new WeakReference<>(LayoutInflater.from(context));
			viewTypes = new ArrayList<>();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return rows.get(groupPosition).getChildObject(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids repeat across groups, which is consistent with hasStableIds returning
			// false.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			// Same reuse rule as the flat adapter, with the child position passed to the row for
			// its type check.
			if (convertView == null || !rows.get(groupPosition).isCorrectChildViewType(convertView, childPosition)) {
				convertView = rows.get(groupPosition).createChildDataView(inflater.get(), parent, childPosition);
			}

			rows.get(groupPosition).populateChildDataView(convertView, childPosition);

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return rows.get(groupPosition).getChildrenCount();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return rows.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return rows.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null || !rows.get(groupPosition).isCorrectGroupViewType(convertView)) {
				convertView = rows.get(groupPosition).createGroupDataView(inflater.get(), parent);
			}

			rows.get(groupPosition).populateGroupDataView(convertView);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return rows.get(groupPosition).isChildSelectable(childPosition);
		}

	}

	/**
	 * Converts by display density, rounding half up: 11 dips at density 1.5 give 16.5 + 0.5 =
	 * 17.0, which truncates to 17.
	 */
	public static int dipsToPixels(Context context, int dips) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dips * scale + 0.5f);
	}

	/**
	 * These two static methods match the OnClickListener signature, so they can serve as method
	 * references that only dismiss.
	 */
	public static void onDismissCancel(DialogInterface dialog, @SuppressWarnings("unused") int whichButton) {
		dialog.dismiss();
	}

	public static void onDismissClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
	}

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		Adapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		// Items may be at most as wide as the list, while their height is left unconstrained so
		// each reports its full natural height.
		final int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		for (int i = 0; i < listAdapter.getCount(); i++) {
			View listItem = listAdapter.getView(i, null, listView);
			// Items without layout params are not measured here, so they add whatever measured
			// height they already have.
			if (listItem.getLayoutParams() != null) {
				listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			}
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int deviderPadding = listView.getDividerHeight();
		// n items have n - 1 dividers: 3 items of 40 px with 2 px dividers give 120 + 4 = 124. An
		// empty adapter gives 0 because of max(0, ...).
		params.height = totalHeight + (deviderPadding * Math.max(0, listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	public static void showMessage(int messageID, Context context) {
		showMessage(messageID, context, null);
	}

	/**
	 * Clears background drawable callbacks through the whole view tree, so the drawables no longer
	 * reference the views.
	 */
	public static void unbindDrawables(View v) {
		if (v != null) {
			Drawable background = v.getBackground();
			if (background != null) {
				background.setCallback(null);
			}

			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) v).getChildAt(i));
				}
				// AdapterView subclasses throw UnsupportedOperationException from removeAllViews;
				// the recursion has already run by then, so the method just stops.
				try{
					((ViewGroup) v).removeAllViews();
				} catch (UnsupportedOperationException e) {
					return;
				}
			}
		}

	}

	public static void showMessage(int messageID, Context context, DialogInterface.OnClickListener listener) {
		// A null context makes this overload do nothing, unlike the String overloads, which pass
		// it straight to the builder.
		if (context == null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		try {
			// A missing resource id falls back to a text that shows the numeric id.
			builder.setMessage(messageID);
		} catch (Resources.NotFoundException e) {
			builder.setMessage("MessageText missing: " + messageID);
		}

		if (listener != null) {
			builder.setPositiveButton(R.string.ok, listener);
		} else {
			builder.setPositiveButton(R.string.ok, new DismissListenerAlt());
		}

		Dialog dialog = builder.create();

		try {

			// show throws BadTokenException when the window token is no longer valid; the dialog
			// is then dropped silently.
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			return;
		}
	}

	public static void showMessage(String message, Context context) {
		showMessage(message, context, null);
	}

	public static void showMessage(String message, Context context, DialogInterface.OnClickListener listener) {

		// No null-context check here; the context goes straight to AlertDialog.Builder.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);

		if (listener != null) {
			builder.setPositiveButton(R.string.ok, listener);
		} else {
			builder.setPositiveButton(R.string.ok, new DismissListener());
		}

		Dialog dialog = builder.create();

		try {
			// As in the resource-id overload, a BadTokenException just drops the dialog.
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			return;
		}
	}

}
