/*
 * Contract for logging shown screens, CRUD, switch and boolean setting events, plus an in-use
 * event whose implementations may throw JSONException.
 */
package se.jalbemex.wehunt.logging;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

public interface EventLogger {
   void logScreenShown(@NotNull ScreenEvent logEntry);

   void logCrudEvent(@NotNull CrudEvent logEntry);

   void logSwitchEvent(@NotNull SwitchEvent logEntry);

   void logSettingEvent(@NotNull String setting, boolean value);

   void logGarminInUseEvent() throws JSONException;
}
