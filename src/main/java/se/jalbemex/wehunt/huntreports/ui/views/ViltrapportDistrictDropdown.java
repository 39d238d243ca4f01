/*
 * A dropdown that shows the selected district name on a card and, when the card is tapped, opens a
 * popup list of district names. The popup and its adapter are created on the first tap and
 * refilled from the current district list on every tap, so row positions match the list indexes
 * used when a row is picked. Picking a row only notifies the listener and closes the popup; the
 * shown name changes only when setDistrict is called.
 */
package se.jalbemex.wehunt.huntreports.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.viltrapport.District;

public class ViltrapportDistrictDropdown extends LinearLayout
{
	public interface OnDistrictSelectedListener
	{
		void onDistrictSelected(District d);
	}
	public TextView nameView;
	public MaterialCardView dropdownCard;
	public ImageView arrowIcon;
	public List<District> districts = new ArrayList<>();
	public ListPopupWindow popup;
	public ArrayAdapter<String> adapter;
	public District selectedDistrict;
	public OnDistrictSelectedListener districtListener;
	public ViltrapportDistrictDropdown(Context context)
	{
		super(context);
		initViews();
	}

	public ViltrapportDistrictDropdown(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}

	public ViltrapportDistrictDropdown(Context context, @Nullable AttributeSet attrs,
			int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initViews();
	}

	public ViltrapportDistrictDropdown(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews();
	}

	public final void initViews()
	{
		inflate(getContext(), R.layout.view_viltrapport_district_dropdown, this);
		nameView = findViewById(R.id.view_viltrapport_district_dropdown_label);
		dropdownCard = findViewById(R.id.view_viltrapport_district_dropdown_cardview);
		arrowIcon = findViewById(R.id.view_viltrapport_district_dropdown_arrow_icon);
		dropdownCard.setOnClickListener(this::onDropdownClicked);
	}

	public final void onDropdownClicked(View view)
	{
		showPopup();
	}
	/**
	 * position indexes districts directly, which holds because showPopup added the names in the
	 * same order.
	 */
	public final void onPopupItemClick(AdapterView view, View row, int position, long id)
	{
		if(districtListener != null)
			districtListener.onDistrictSelected(districts.get(position));
		popup.dismiss();
	}
	public final void showPopup()
	{
		try
		{
			// Created on the first call and reused afterwards; later calls only refill the
			// adapter.
			if (popup == null)
			{
				adapter = new ArrayAdapter<>(getContext(), R.layout.view_viltrapport_district_dropdown_popup_item, new ArrayList<>());
				popup = new ListPopupWindow(getContext(), null, R.attr.listPopupWindowStyle);
				popup.setAnchorView(findViewById(R.id.view_viltrapport_district_dropdown_anchor));
				popup.setAdapter(adapter);
				popup.setOnItemClickListener(this::onPopupItemClick);
			}

			adapter.clear();
			for (District district : districts)
				adapter.add(district.getName());

			popup.show();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	public void setDistrict(District district)
	{
		this.selectedDistrict = district;
		nameView.setText(district != null ? district.getName() : "");
	}

	/**
	 * The list is kept by reference and read again each time the popup opens.
	 */
	public void setDistricts(List<District> districts)
	{
		this.districts = districts;
	}
	/**
	 * Disabling gives the label and arrow the secondary text color and disables the card, so taps
	 * on it no longer open the popup.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		dropdownCard.setEnabled(enabled);
		int textColorEnabled = getResources().getColor(R.color.colorPrimary);
		int textColorDisabled = getResources().getColor(R.color.colorTextSecondary);
		nameView.setTextColor(enabled ? textColorEnabled : textColorDisabled);
		arrowIcon.setImageTintList(enabled ? ColorStateList.valueOf(textColorEnabled) : ColorStateList.valueOf(textColorDisabled));
	}

	public void setOnDistrictSelectedListener(
			OnDistrictSelectedListener listener)
	{
		this.districtListener = listener;
	}
}
