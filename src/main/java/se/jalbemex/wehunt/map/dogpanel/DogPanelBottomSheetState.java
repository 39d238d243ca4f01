package se.jalbemex.wehunt.map.dogpanel;

/**
 * Gives access to the state of the dog panel's bottom sheet.
 */
public interface DogPanelBottomSheetState {
   /**
    * Returns the bottom sheet's current state as an int code.
    */
   int getBottomSheetState();
}
