package se.jalbemex.wehunt.adapters;

/**
 * Callback that receives the string of the tapped item.
 */
public interface OnItemClick {

  void onItemClick(String item);
}
