/*
 * The label text is fixed at construction. populateDataView caches the label in a holder on the
 * view's tag and sets the text on each pass.
 */
package se.jalbemex.wehunt.navdrawer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;

/**
 * Simple row that only displays a title
 *
 */
public class RightDrawerRow implements UIUtils.BaseDetailsRow
{
	public final String text;

	public RightDrawerRow(String text)
	{
		this.text = text;
	}


	public static class RightDrawerViewHolder
	{
		public TextView label;
	}


	@Override
	public int getViewType()
	{
		return 1;
	}


	@Override
	public boolean isSelectable()
	{
		// The row is not selectable and handleSelection does nothing, so it only shows its text.
		return false;
	}


	@Override
	public void handleSelection()
	{

	}


	@Override
	public View createDataView(LayoutInflater inflater, ViewGroup parent)
	{
		return inflater.inflate(R.layout.drawer_item, parent, false);
	}


	@Override
	public boolean isCorrectViewType(View view)
	{
		return view != null && (view.getTag() instanceof RightDrawerViewHolder);
	}


	@Override
	public void populateDataView(View convertView)
	{
		RightDrawerViewHolder holder = (RightDrawerViewHolder) convertView.getTag();

		if (holder == null) {
			holder = new RightDrawerViewHolder();

			holder.label = convertView.findViewById(R.id.drawer_item_label);

			convertView.setTag(holder);
		}

		// The text is set on every pass because any view tagged with this holder type may have
		// been filled by a different RightDrawerRow.
		holder.label.setText(text);
	}
}
