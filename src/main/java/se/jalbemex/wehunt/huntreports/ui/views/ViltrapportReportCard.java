/*
 * A card for editing one wildlife report entry of a hunt event, backed by a view model. The card
 * pushes user input (the select switch and the comment text) into the view model and forwards taps
 * on the game and game-type rows to listeners, while the owner pushes view-model values back
 * through the update methods. Once the report is marked sent, the card becomes read-only: editing
 * controls are hidden and the comment shows as plain text. The view model must be set before any
 * input event arrives, because the switch and comment handlers dereference it.
 */
package se.jalbemex.wehunt.huntreports.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.switchmaterial.SwitchMaterial;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.huntreports.ui.viewModels.HuntReportEventViltrapportReportViewModel;
import se.jalbemex.wehunt.viltrapport.GameType;
import se.jalbemex.wehunt.viltrapport.Report;

public class ViltrapportReportCard extends LinearLayout
{
	public interface OnSelectGameListener
	{
		void onSelectGame();
	}
	public interface OnSelectGameTypeListener
	{
		void onSelectGameType();
	}
	public HuntReportEventViltrapportReportViewModel viewModel;
	public TextView animalNameView;
	public SwitchMaterial selectSwitch;
	public TextView sentStatusView;
	public TextView gameView;
	public ImageView gameArrow;
	public ViewGroup gameContainer;
	public TextView gameTypeView;
	public ImageView gameTypeArrow;
	public ViewGroup gameTypeContainer;
	public EditText commentEdit;
	public TextView commentView;
	public ViewGroup detailsContainer;
	public OnSelectGameListener gameListener;
	public OnSelectGameTypeListener gameTypeListener;

	/**
	 * Only this constructor sets a view model; the attribute-based ones leave it null until
	 * setViewModel is called.
	 */
	public ViltrapportReportCard(Context context, HuntReportEventViltrapportReportViewModel vm)
	{
		super(context);
		initViews();
		this.setViewModel(vm);
	}

	public ViltrapportReportCard(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}

	public ViltrapportReportCard(Context context, @Nullable AttributeSet attrs,
			int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initViews();
	}

	public ViltrapportReportCard(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews();
	}

	public final void initViews()
	{
		inflate(getContext(), R.layout.view_viltrapport_report_card, this);
		animalNameView = findViewById(R.id.view_hunting_report_card_label);
		selectSwitch = findViewById(R.id.view_hunting_report_card_select_switch);
		sentStatusView = findViewById(R.id.view_hunting_report_card_status_sent_label);
		gameView = findViewById(R.id.view_hunting_report_card_game_label);
		gameArrow = findViewById(R.id.view_hunting_report_card_game_arrow);
		gameContainer = findViewById(R.id.view_hunting_report_card_game_details_container);
		gameTypeView = findViewById(R.id.view_hunting_report_card_game_type_label);
		gameTypeArrow = findViewById(R.id.view_hunting_report_card_game_type_arrow);
		gameTypeContainer = findViewById(R.id.view_hunting_report_card_game_type_details_container);
		commentEdit = findViewById(R.id.view_hunting_report_card_comment_field);
		commentView = findViewById(R.id.view_hunting_report_card_comment_label);
		detailsContainer = findViewById(R.id.view_hunting_report_details_container);

		selectSwitch.setOnCheckedChangeListener(this::onSelectedChanged);
		gameContainer.setOnClickListener(this::onGameClicked);
		gameTypeContainer.setOnClickListener(this::onGameTypeClicked);

		commentEdit.addTextChangedListener( new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{

			}

			@Override
			public void afterTextChanged(Editable editable)
			{
				// Fires on every edit, including text written into the field by updateComment.
				viewModel.setComment(editable.toString());
			}
		});
		findViewById(R.id.view_hunting_report_card_game_details_container).setOnClickListener(this::onGameClicked);
		findViewById(R.id.view_hunting_report_card_game_type_details_container).setOnClickListener(this::onGameTypeClicked);
	}
	public final void onGameClicked(View view)
	{
		if(gameListener != null)
			gameListener.onSelectGame();
	}
	public final void onGameTypeClicked(View view)
	{
		if(gameTypeListener != null)
			gameTypeListener.onSelectGameType();
	}
	public final void onSelectedChanged(CompoundButton btn, boolean newValue)
	{
		viewModel.setSelected(newValue);
	}

	public final void updateAnimalName()
	{
		animalNameView.setText(viewModel.getAnimalName());
	}

	/**
	 * Expects isSent to hold a value, since it is unboxed to a boolean. The select switch becomes
	 * INVISIBLE rather than GONE, so it keeps its space in the layout.
	 */
	public final void updateVisibility()
	{
		boolean sent = viewModel.isSent().getValue();
		sentStatusView.setVisibility(sent ? VISIBLE : GONE);
		selectSwitch.setVisibility(sent ? INVISIBLE : VISIBLE);
		gameContainer.setEnabled(!sent);
		gameArrow.setVisibility(sent ? GONE : VISIBLE);
		gameTypeContainer.setEnabled(!sent);
		gameTypeArrow.setVisibility(sent ? GONE : VISIBLE);

		commentEdit.setVisibility(sent ? GONE : VISIBLE);
		commentView.setVisibility(sent ? VISIBLE : GONE);

		if(sent)
		{
			// In the sent state, both game and game type must be non-null here. The type row is
			// hidden when its name repeats the game name ignoring case, e.g. game "Moose" with
			// type "moose".
			Report.Game game = viewModel.getGame().getValue();
			GameType gameType = viewModel.getGameType().getValue();
			gameTypeContainer.setVisibility(game.getName().equalsIgnoreCase(gameType.getName()) ? GONE : VISIBLE);
		}
	}

	public void setOnSelectGameListener(
			@Nullable OnSelectGameListener listener)
	{
		this.gameListener = listener;
	}

	public void setOnSelectGameTypeListener(OnSelectGameTypeListener listener)
	{
		this.gameTypeListener = listener;
	}

	/**
	 * Calls updateVisibility before updateComment, and both read the sent flag. Game, game type
	 * and selection are not refreshed here; they arrive through their own update methods.
	 */
	public void setViewModel(HuntReportEventViltrapportReportViewModel viltrapportReport)
	{
		this.viewModel = viltrapportReport;
		updateVisibility();
		updateAnimalName();
		updateComment();
	}

	/**
	 * Writes the same view's visibility as updateVisibility, so whichever runs last wins.
	 */
	public void updateCanSelectType(Boolean value)
	{
		this.gameTypeContainer.setVisibility(value ? VISIBLE : GONE);
	}

	public void updateComment()
	{
		String comment = viewModel.getComment().getValue();
		boolean sent = viewModel.isSent().getValue();
		boolean useComment = comment != null && comment.length() > 0;

		// Sent reports show the comment read-only, or a placeholder string in the secondary text
		// color when the comment is null or empty.
		if(sent)
		{
			if (useComment)
				commentView.setText(comment);
			else
			{
				commentView.setText(R.string.view_viltrapport_report_card_no_comments_label);
				commentView.setTextColor(getResources().getColor(R.color.colorTextSecondary));
			}
		}
		else
		{
			// Setting the field fires the TextWatcher, which writes this same value back through
			// setComment; a null comment leaves the field empty.
			commentEdit.setText(comment);
		}
	}

	/**
	 * A null value hides the label instead of showing empty text.
	 */
	public void updateGame(Report.Game value)
	{
		if(value != null) {
			gameView.setVisibility(VISIBLE);
			gameView.setText(value.getName());
		}
		else
		{
			gameView.setVisibility(GONE);
		}
	}

	public void updateGameType(GameType value)
	{
		if(value != null) {
			gameTypeView.setVisibility(VISIBLE);
			gameTypeView.setText(value.getName());
		}
		else
		{
			gameTypeView.setVisibility(GONE);
		}
	}

	/**
	 * value must be non-null, since it is unboxed. setChecked calls onSelectedChanged only when
	 * the state actually changes, and that handler writes the same value back to the view model;
	 * the details section then follows the switch.
	 */
	public void updateSelected(Boolean value)
	{
		selectSwitch.setChecked(value);
		detailsContainer.setVisibility(selectSwitch.isChecked() ? VISIBLE : GONE);
	}
}
