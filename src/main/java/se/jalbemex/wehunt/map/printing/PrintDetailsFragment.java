/*
 * A dialog that sets print options for one print area before a preview is made: the after-search
 * contact, the hunt leader contact, A3 or A4 paper, and whether to include the overview map. The
 * area and the delegate come in through the constructor, normally by way of newInstance. Confirm
 * hides the keyboard and, 1000 ms later on the main thread, passes the area, the format and the
 * switch state to the delegate, then calls cancelPrintDetailsView. Cancel dismisses the dialog and
 * calls cancelPrintDetailsView. Contact edits go through a child name-and-phone dialog, are
 * written to the area, saved without callbacks, and shown again; with a null area they are refused
 * with a message.
 */
package se.jalbemex.wehunt.map.printing;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.AbstractWeHuntDialogFragment;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.map.printing.PrintingManager.PaperFormat;
import se.jalbemex.wehunt.map.printing.model.PrintArea;
import se.jalbemex.wehunt.uicomponents.EditNameAndPhoneDialogFragment;

public class PrintDetailsFragment extends AbstractWeHuntDialogFragment
{
	public interface PrintDetailsFragmentDelegate 
	{
		/**
		 * Called by the cancel button, and also right after proceedToGeneratePrintPreview on
		 * confirm.
		 */
		public void cancelPrintDetailsView();
		public void proceedToGeneratePrintPreview(PrintArea area, PaperFormat paperFormat, boolean includeTotalAreaMap);
	}

	
	private LinearLayout afterSearchLayout;
	private LinearLayout huntLeaderLayout;
	private TextView afterSearchText;
	private TextView huntLeaderText;
	private Switch includeOverviewSwitch;
	private TextView a3Option;
	private TextView a4Option;
	private Button confirmButton;
	private Button cancelButton;
	/**
	 * A4 is the format highlighted when the dialog first opens.
	 */
	private PaperFormat paperFormat = PaperFormat.A4;

	/**
	 * Set only in the constructor and not kept in the saved state.
	 */
	private final PrintDetailsFragmentDelegate delegate;
	private final PrintArea area;

	public PrintDetailsFragment(PrintArea area, PrintDetailsFragmentDelegate delegate)
	{
		this.delegate = delegate;
		this.area = area;
	}

	/**
	 * Used by the framework to rebuild the dialog after its screen is recreated. Area and delegate
	 * are not kept across that, so the rebuilt dialog closes in onCreate.
	 */
	public PrintDetailsFragment()
	{
		this(null, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This check applies to any instance with a null delegate, including one built through
		// newInstance with null.
		if (delegate == null)
		{
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View contentView = inflater.inflate(R.layout.print_details_fragment, container, false);
		afterSearchLayout = (LinearLayout) contentView.findViewById(R.id.print_after_search_layout);
		huntLeaderLayout = (LinearLayout) contentView.findViewById(R.id.print_hunt_leader_layout);
		afterSearchText = (TextView) contentView.findViewById(R.id.print_after_search_text);
		huntLeaderText = (TextView) contentView.findViewById(R.id.print_hunt_leader_text);
		includeOverviewSwitch = (Switch) contentView.findViewById(R.id.print_include_overview_switch);
		a3Option = (TextView) contentView.findViewById(R.id.print_a3_option);
		a4Option = (TextView) contentView.findViewById(R.id.print_a4_option);
		confirmButton = (Button) contentView.findViewById(R.id.print_confirm_button);
		cancelButton = (Button) contentView.findViewById(R.id.print_cancel_button);
		
		afterSearchLayout.setOnClickListener((View view) -> onAfterSearchClick(view));
		huntLeaderLayout.setOnClickListener((View view) -> onHuntLeaderClick(view));
		confirmButton.setOnClickListener((View view) -> handleConfirmClick(view));
		cancelButton.setOnClickListener((View view) -> onCancelClick(view));
		a3Option.setOnClickListener((View view) -> handleA3Click(view));
		a4Option.setOnClickListener((View view) -> handleA4Click(view));
		
		// The texts are filled from the area and the default format is highlighted before the view
		// is returned.
		showAfterSearch();
		showHuntLeader();
		updatePaperFormat();

		// getDialog() is null when the fragment is not shown as a dialog, so the touch-outside
		// setting is applied only in dialog mode.
		if (getDialog() != null)
		{
			getDialog().setCanceledOnTouchOutside(false);
		}
		return contentView;
	}

	private void onAfterSearchClick(View view)
	{
		editAfterSearch();
	}

	private void onHuntLeaderClick(View view)
	{
		editHuntLeader();
	}
	
	private void onCancelClick(View view)
	{
		dismiss();
		delegate.cancelPrintDetailsView();
	}
	
	private void handleConfirmClick(View view)
	{
		// The keyboard is hidden both through the window's input mode and directly for any focused
		// view before the delegate is called.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		View v = getActivity().getWindow().getCurrentFocus();
		if (v != null)
		{
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		
		// The delegate runs 1000 ms later, and it reads the switch state and the paper format at
		// that moment, not at the moment of the click.
		new Handler(Looper.getMainLooper()).postDelayed(() ->
		{
			delegate.proceedToGeneratePrintPreview(area, paperFormat, includeOverviewSwitch.isChecked());
			delegate.cancelPrintDetailsView();
		}, 1000);
	}
	
	private void editAfterSearch()
	{
		// A contact can only be edited when there is an area to store it on.
		if (area == null)
        {
            UIUtils.showMessage("Du måste ange ett delområde för att kunna ange eftersök", getActivity());
        }
        else
        {
            EditNameAndPhoneDialogFragment.newInstance("Namn", area.getAfterSearch(), area.getAfterSearchPhoneNumber(), new EditNameAndPhoneDialogFragment.EditNameAndPhoneDialogDelegate()
            {
                @Override
                public void editNameAndPhoneEntered(String name, String phone)
                {
                    area.setAfterSearch(name);
                    area.setAfterSearchPhoneNumber(phone);
                    // The save has no callbacks, and the text is refreshed straight away whether
                    // or not the save succeeds.
                    area.save(null, null);
                    showAfterSearch();
                }

                @Override
                public void editNameAndPhoneCancelled()
                {
                }
            }).show(getChildFragmentManager(), R.id.print_details_name_dialog);
        }
	}

	private void editHuntLeader()
	{
		if (area == null)
        {
            UIUtils.showMessage("Du måste ange ett delområde för att kunna ange jaktledare", getActivity());
        }
        else
        {
        	EditNameAndPhoneDialogFragment.newInstance("Namn", area.getHuntLeader(), area.getHuntLeaderPhoneNumber(), new EditNameAndPhoneDialogFragment.EditNameAndPhoneDialogDelegate()
            {
                @Override
                public void editNameAndPhoneEntered(String name, String phone)
                {
                    area.setHuntLeader(name);
                    area.setHuntLeaderPhoneNumber(phone);
                    // Same flow as the after-search edit, but writing the hunt leader fields.
                    area.save(null, null);
                    showHuntLeader();
                }

                @Override
                public void editNameAndPhoneCancelled()
                {
                }
            }).show(getChildFragmentManager(), R.id.print_details_name_dialog);
        }
	}

	private void showAfterSearch()
	{
		// Name and phone are joined with one space, and a null part is left out. For example, name
		// "X" and phone "123" give "X 123", and a null name with phone "123" gives "123". An empty
		// name adds no space, because text is still length 0.
		if (area == null)
		{
			afterSearchText.setText("");
		}
		else
		{
			String text = "";
			if (area.getAfterSearch() != null)
			{
				text = area.getAfterSearch();
			}

			if (area.getAfterSearchPhoneNumber() != null)
			{
				if (text.length() > 0)
				{
					text += " ";
				}
				text += area.getAfterSearchPhoneNumber();
			}
			
			afterSearchText.setText(text);
		}
	}

	private void showHuntLeader()
	{
		// Builds the hunt leader text the same way as showAfterSearch.
		if (area == null)
		{
			huntLeaderText.setText("");
		}
		else
		{
			String text = "";
			if (area.getHuntLeader() != null)
			{
				text = area.getHuntLeader();
			}

			if (area.getHuntLeaderPhoneNumber() != null)
			{
				if (text.length() > 0)
				{
					text += " ";
				}
				text += area.getHuntLeaderPhoneNumber();
			}
			
			huntLeaderText.setText(text);
		}
	}
	
	private void handleA4Click(View view)
	{
		paperFormat = PaperFormat.A4;
		updatePaperFormat();
	}

	private void handleA3Click(View view)
	{
		paperFormat = PaperFormat.A3;
		updatePaperFormat();
	}

	private void updatePaperFormat()
	{
		// Both options are reset to grey first, then the chosen one is inverted; any format other
		// than A3 highlights A4.
		a3Option.setBackgroundResource(R.drawable.round_border_grey);
		a4Option.setBackgroundResource(R.drawable.round_border_grey);
		
		if (paperFormat == PaperFormat.A3)
		{
			a3Option.setBackgroundResource(R.drawable.round_border_inverted);
		}
		else
		{
			a4Option.setBackgroundResource(R.drawable.round_border_inverted);
		}
	}
	
	public static PrintDetailsFragment newInstance(PrintArea area, PrintDetailsFragmentDelegate delegate)
	{
		return new PrintDetailsFragment(area, delegate);
	}
}
