package se.jalbemex.wehunt.map.dogpanel;

import android.view.MotionEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Receives touch events passed on from the dog panel.
 */
public interface TouchPass {
   /**
    * Called with each touch event the dog panel forwards to this receiver.
    */
   void passTouch(@NotNull MotionEvent event);
}
