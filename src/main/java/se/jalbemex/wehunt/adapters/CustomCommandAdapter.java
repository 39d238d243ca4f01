/*
 * Shows an array of command strings as cards in a RecyclerView and reports the tapped string
 * through `OnItemClick`. `onCreateViewHolder` inflates the card layout, then `onBindViewHolder`
 * passes the string at a position to `ViewHolder.bind`. `bind` sets the text, tints the card by
 * comparing it with the static `selectedString`, and attaches the click handler.
 * `setSelectedString` only stores the value; cards change tint when they are next bound.
 */
package se.jalbemex.wehunt.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import se.jalbemex.wehunt.R;

public class CustomCommandAdapter extends RecyclerView.Adapter<CustomCommandAdapter.ViewHolder> {

  
  /** Holds the commands. */
  public String[] items;
  /** Holds the click listener for the recycler view items. */
  public final OnItemClick clickListener;
  /** Holds the context used for the colors. */
  public final Context context;

  /**
   * Static, so one selection is shared by every instance of this adapter and can be read from the
   * static nested `ViewHolder`, which has no adapter reference.
   */
  public static String selectedString;

  public static class ViewHolder extends RecyclerView.ViewHolder {

    /** Holds the card view. */
    public final MaterialCardView card;
    /** Holds the text view. */
    public final TextView textView;


    public ViewHolder(View view) {
      super(view);

      card = (MaterialCardView) view.findViewById(R.id.helperCard);
      textView = (TextView) view.findViewById(R.id.helperText);

    }

    /**
     * Both tint and listener are set on every bind because a recycled holder still carries the
     * previous item's state.
     */
    public void bind(String item, OnItemClick clickListener, Context context) {
      textView.setText(item);

      // Checks for null first, so an empty selection tints every card with the unselected colour.
      if (selectedString != null && selectedString.equals(item)) {
        card.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.baseColor60)));
      } else {
        card.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.inbetweenColor)));
      }
      // The lambda captures `item`, so a tap reports the string bound at this moment, not the
      // position.
      card.setOnClickListener(v -> clickListener.onItemClick(item));
    }

    public TextView getTextView() {
      return textView;
    }
  }

  public CustomCommandAdapter(String[] items, OnItemClick clickListener, Context context) {
    this.items = items;
    this.clickListener = clickListener;
    this.context = context;
  }

  @Override
  public int getItemCount() {
    // The array must be non-null, or counting throws.
    return items.length;
  }

  /**
   * Writes the shared static field and does not notify the adapter, so already bound cards keep
   * their old tint.
   */
  public void setSelectedString(String selectedString) {
    CustomCommandAdapter.selectedString = selectedString;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    // The position comes straight from the RecyclerView and indexes the array.
    String item = items[position];
    holder.bind(item, clickListener, context);
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
      .inflate(R.layout.adaptor_labeled_helper_buttons, parent, false);
    return new ViewHolder(view);
  }
}
