/*
 * Object of type "NotificationConfig" whose enabled, chat and channelId properties are written
 * through setProperty; only enabled is read back.
 */
package se.jalbemex.wehunt.datahandling;

import com.briririx.connect.v2.HCObject;

import org.json.JSONObject;

public class NotificationConfig extends HCObject {
    public NotificationConfig() {
        super("NotificationConfig");
    }

    public NotificationConfig(JSONObject objectData) {
        super(objectData);
    }

    public boolean getEnabled() {
        // Any exception while reading "enabled" is swallowed and reported as false.
        try {
            return this.getPropertyAsBoolean("enabled");
        } catch (Exception e) {}

        return false;
    }

   public void setEnabled(boolean enabled) {
       this.setProperty("enabled", enabled);
   }

   public void setChat(boolean chat) {
        this.setProperty("chat", chat);
   }

    public void setChannelId(String channelId) {
        this.setProperty("channelId", channelId);
    }
}
