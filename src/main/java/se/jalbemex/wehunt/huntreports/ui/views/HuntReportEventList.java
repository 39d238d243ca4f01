/*
 * Shows a titled list of hunt report events with an empty-state label. setEvents drives each
 * refresh: it removes the previous item views, asks the Factory for one item view per event, binds
 * and fills each item, appends it to the item container, and then applies the empty-state rules.
 * The factory must be set before setEvents is called with a non-empty list, because addItems calls
 * it for every event. With the hideWhenEmpty attribute on, the whole view starts hidden and is
 * shown only once a non-empty list arrives.
 */
package se.jalbemex.wehunt.huntreports.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.List;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.huntreports.data.HuntReportEvent;

public class HuntReportEventList extends LinearLayout
{
	public interface Factory
	{
		HuntReportEventListItem createListItem(HuntReportEvent evt);
	}
	public TextView titleView;
	public TextView emptyTextView;
	public ViewGroup itemContainer;
	public boolean hideWhenEmpty = false;
	public boolean userVisible = true;
	public Factory factory;
	public HuntReportEventList(Context context)
	{
		super(context);
		initViews();
	}
	public HuntReportEventList(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
		readAttributes(context, attrs);
	}
	public HuntReportEventList(Context context, @Nullable AttributeSet attrs,
			int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initViews();
		readAttributes(context, attrs);
	}
	public HuntReportEventList(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews();
		readAttributes(context, attrs);
	}
	public final void initViews()
	{
		inflate(getContext(), R.layout.view_huntreport_event_list, this);
		titleView = findViewById(R.id.view_huntreport_event_list_title_label);
		emptyTextView = findViewById(R.id.view_huntreport_event_list_empty_label);
		itemContainer = findViewById(R.id.view_huntreport_event_list_content);
	}
	/**
	 * Runs only from the constructors that receive attributes, and only after initViews, because
	 * it writes into the label views that initViews looks up. The TypedArray is recycled in
	 * finally even if reading an attribute throws.
	 */
	public final void readAttributes(Context context, AttributeSet attrs)
	{
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.HuntReportEventList, 0, 0
				);

		try
		{
			titleView.setText(a.getString(R.styleable.HuntReportEventList_titleText));
			emptyTextView.setText(a.getString(R.styleable.HuntReportEventList_emptyText));
			hideWhenEmpty = a.getBoolean(R.styleable.HuntReportEventList_hideWhenEmpty, false);
			if(hideWhenEmpty)
			{
				setVisibility(GONE);
			}
		} finally
		{
			a.recycle();
		}
	}
	/**
	 * With events present, the whole view is made visible and the empty label hidden. With none,
	 * either the whole view is hidden (hideWhenEmpty) or the empty label is shown, and the view's
	 * own visibility is left as it was.
	 */
	public final void updateEmptyState(List<HuntReportEvent> events)
	{
		if(events.size() > 0) {
			setVisibility(VISIBLE);
			emptyTextView.setVisibility(GONE);
		}
		else
		{
			if(hideWhenEmpty)
				setVisibility(GONE);
			else
				emptyTextView.setVisibility(VISIBLE);
		}
	}
	public void setEvents(List<HuntReportEvent> events)
	{
		clearItems();
		addItems(events);
		updateEmptyState(events);
	}
	public void setFactory(Factory factory)
	{
		this.factory = factory;
	}
	public void setUserVisible(boolean visible)
	{
		this.userVisible = visible;
	}
	/**
	 * Items are appended after whatever the container already holds, so callers clear it first, as
	 * setEvents does.
	 */
	public final void addItems(List<HuntReportEvent> events)
	{
		for (HuntReportEvent evt : events) {
			HuntReportEventListItem listItem = factory.createListItem(evt);
			listItem.bind(evt);
			listItem.update();
			itemContainer.addView(listItem);
		}
	}

	public final void clearItems()
	{
		// The first child is kept; only the event items after it are removed
		if(itemContainer.getChildCount()>1) {
			// Example: with four children, removeViews(1, 3) drops indexes 1 to 3 and leaves index
			// 0.
			itemContainer.removeViews(1, itemContainer.getChildCount() - 1);
		}
	}
}
