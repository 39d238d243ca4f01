package se.jalbemex.wehunt.adapters;

/**
 * One option of a device command list: the label shown on its card and the value sent when it is
 * picked (an interval in seconds, or a whistle number).
 */
public class Command {

  /** Holds the text shown on the card. */
  public final String label;
  /** Holds the value handed to the click listener. */
  public final int value;

  public Command(String label, int value) {
    this.label = label;
    this.value = value;
  }
}
