/*
 * An event row in card style: it passes its own layout to the base item's constructor, so that
 * layout must hold the same label ids, and it can turn the card into an edit trigger.
 */
package se.jalbemex.wehunt.huntreports.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.card.MaterialCardView;

import se.jalbemex.wehunt.R;

public class HuntReportEventListCardItem extends HuntReportEventListItem
{
	public final MaterialCardView card;
	public final ImageView editIcon;
	public HuntReportEventListCardItem(Context context)
	{
		super(R.layout.view_huntreport_event_list_card_item, context);
		this.card = findViewById(R.id.view_huntreport_event_list_card_item_cardview);
		this.editIcon = findViewById(R.id.view_huntreport_event_list_card_item_edit_icon);
	}

	public void setEditable(boolean editable)
	{
		editIcon.setVisibility(editable ? View.VISIBLE : View.INVISIBLE);
		if(editable)
			card.setOnClickListener(this::onCardClicked);
		else
		{
			// Clearing the listener does not undo the clickable state that setOnClickListener
			// turned on, so it is switched off explicitly.
			card.setOnClickListener(null);
			card.setClickable(false);
		}
	}

	public final void onCardClicked(View view)
	{
		this.performClick();
	}
}
